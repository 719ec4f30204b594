/*
 * Exports stored heart-rate records to a paginated PDF on a background task. startExport runs
 * PdfExportTask, which shows a progress dialog, checks free space, loads and sorts the records,
 * and builds one inflated page view per page with a table of formatted rows. drawPages renders
 * those views onto a PdfDocument, and writeFile saves the document. The task then dismisses the
 * dialog and reports to ExportCallback. The static dateFormat set by the constructor is shared by
 * formatEntry and the task.
 */
package app.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextPaint;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteno.heartrate.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PdfExporter {

    /**
     * Static and reassigned by every constructor call, so all exporters use the format of the most
     * recently built one.
     */
    public static SimpleDateFormat dateFormat;
    public final Context context;

    public PdfExporter(Context context) {
        this.context = context;
        dateFormat = ExportHelper.getMediumDateTimeFormatLegacy(context);
    }

    /**
     * A null dateRange exports the newest records; otherwise the bundle must carry START_DATE and
     * END_DATE longs, and a missing key reads as 0. The callback fires from onPostExecute, which
     * runs on the main thread.
     */
    public final void startExport(Bundle dateRange, Activity activity, ExportCallback callback) {
        new PdfExportTask(dateRange, activity, callback).execute();
    }

    /**
     * Returns a two-element list: the cell text and the record itself. The text has two lines: for
     * a record with heart rate 72, type "st_rest", note "after walk" and index 5, it reads "♥72
     * BPM, <time>" then "#5, <rest status>, after walk". Type matching ignores case, and unknown
     * types keep the general status. The type and note must be non-null.
     */
    public final List formatEntry(HeartRateRecord record, int index) {
        String num = "#" + index;
        String time = dateFormat.format(new Date(record.getTimestamp()));
        String bpm = record.getHeartRate() + " BPM";
        String st = context.getString(R.string.status_general);
        String status = record.getType();
        if (status.equalsIgnoreCase("heartrate")) {
            st = context.getString(R.string.status_general);
        } else if (status.equalsIgnoreCase("st_after_ex")) {
            st = context.getString(R.string.status_after_ex);
        } else if (status.equalsIgnoreCase("st_before_ex")) {
            st = context.getString(R.string.status_before_ex);
        } else if (status.equalsIgnoreCase("st_heavy_ex")) {
            st = context.getString(R.string.status_heavy_ex);
        } else if (status.equalsIgnoreCase("st_rest")) {
            st = context.getString(R.string.status_rest);
        }
        String note = record.getNote();
        // Notes longer than 20 characters are cut to their first 20 so the second line stays
        // short.
        if (note.length() > 20) note = note.substring(0, 20);
        String snote = num + ", " + st + ", " + note;
        String data = "\u2665" + bpm + ", " + time + "\n" + snote;

        return Arrays.asList(data, record);
    }

    /**
     * Picks the page size from the default locale's country. Listed countries get Letter and all
     * others get A4, in PDF points at 72 per inch. The task later treats a width of 595 as meaning
     * A4.
     */
    public Size getPageSize() {
        Size mPageSize;
        // Used Letter on following countries
        String[] countries = {"US", "CA", "MX", "CU", "DO", "GT", "CR", "SV", "HN", "BO", "CO", "VE", "PH", "CL"};
        String country = Locale.getDefault().getCountry();
        boolean usLetter = false;
        for (String item : countries) {
            if (country.equalsIgnoreCase(item)) {
                usLetter = true;
                break;
            }
        }
        if (usLetter) {
            // US Letter size:	8.5 inches x 11 inches at 72 dpi  612 x 792 pixels
            mPageSize = new Size(612, 792);
        } else {
            // A4				8.27 inches × 11.69 inches at 72 dpi 595 x 842 pixels
            mPageSize = new Size(595, 842);
        }
        return mPageSize;
    }

    /**
     * Measures with an 11-unit default typeface. getTextBounds returns the tight box around the
     * drawn glyphs, so the width can be a little less than the text's advance.
     */
    public final Size measureText(String text) {
        Paint mPaint = new TextPaint();
        mPaint.setTextSize(11);
        mPaint.setTypeface(Typeface.DEFAULT);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        Rect bounds = new Rect();
        mPaint.getTextBounds(text, 0, text.length(), bounds);

        return new Size(bounds.width(), bounds.height());
    }

    /**
     * Writes to a fixed name, HRPData.pdf, in the app's external documents directory. Each export
     * replaces the previous file, and the stream is opened through the content resolver with a
     * file Uri.
     */
    public final void writeFile(PdfDocument pdfDocument) throws IOException {
        File filePDF = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "HRPData.pdf");
        if (filePDF.exists()) filePDF.delete();
        Uri uriPDF = Uri.fromFile(filePDF);
        OutputStream outputStream = null;
        try {
            outputStream = context.getContentResolver().openOutputStream(uriPDF);
            pdfDocument.writeTo(outputStream);
            outputStream.close();
            // The document and the stream are closed on both paths, and the exception is
            // rethrown to the task.
            pdfDocument.close();
        } catch (IOException e) {
            pdfDocument.close();
            if (outputStream != null) {
                outputStream.close();
            }
            throw e;
        }
    }

    /**
     * Each view becomes one page, in list order, numbered from 1 by the pre-increment. A view is
     * measured and laid out at exactly the canvas size before drawing. finishPage must run before
     * the next startPage, because PdfDocument allows only one open page at a time.
     */
    public final void drawPages(PdfDocument pdfDocument, List views, Size page) {
        int pageNum = 0;
        for (int i = 0; i < views.size(); i++) {
            View content = (View) views.get(i);
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(page.getWidth(), page.getHeight(), ++pageNum).create();
            PdfDocument.Page pdfPage = pdfDocument.startPage(pageInfo);

            Canvas canvas = pdfPage.getCanvas();
            int pageWidth = canvas.getWidth();
            int pageHeight = canvas.getHeight();
            content.measure(View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.EXACTLY));
            content.layout(0, 0, pageWidth, pageHeight);
            content.draw(canvas);
            pdfDocument.finishPage(pdfPage);
        }
    }

    /**
     * Inner task that reads the outer exporter's context and dateFormat. pages collects one root
     * view per PDF page in page order, and error holds the exception that onError receives.
     */
    public class PdfExportTask extends AsyncTask<Void, Void, Boolean> {

        public ProgressDialog progressDialog;
        public Bundle dateRange;
        public List pages = null;
        public LayoutInflater inflater;
        /**
         * Holds the activity; the progress dialog instead uses the outer exporter's context.
         */
        public Context context;
        public Exception error;
        public Size pageSize;
        public ExportCallback callback;

        public PdfExportTask(Bundle dateRange, Activity act, ExportCallback callback) {
            super();
            this.dateRange = dateRange;
            this.context = act;
            this.callback = callback;
            inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void onPreExecute() {
            // With a null outer context no dialog is created, and showResult tolerates the null
            // dialog.
            if (PdfExporter.this.context == null) return;
            if (progressDialog != null && (progressDialog.isShowing())) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(PdfExporter.this.context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(PdfExporter.this.context.getString(R.string.export_history_dialog));
            // If show throws, the trace is printed and the export still runs, just without a
            // dialog.
            try {
                progressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public Boolean doInBackground(Void... args) {
            try {
                // Integer division gives whole mebibytes, so the check below fails only when less
                // than 1 MiB is free (value 0). For example, 900 KiB free gives 0 and stops the
                // export.
                long freeSpace = new File(context.getFilesDir().getAbsoluteFile().toString()).getFreeSpace() / (1024 * 1024);
                if (freeSpace < 0.1) {
                    error = new Exception(context.getString(R.string.export_history_low_memo));
                    return false;
                }

                pages = new ArrayList();
                int col2Width = 314;
                int itemHeight = 35;
                String longestText = "♥" + "100" + " BPM, " + dateFormat.format(new Date());
                // The sample line uses the current date and a three-digit rate to size the first
                // column, and 20 units of padding are added.
                int maxTextWidth = PdfExporter.this.measureText(longestText).getWidth();
                int col1Width = maxTextWidth + Double.valueOf(20).intValue();
                PdfExporter.this.measureText(longestText).getHeight();
                pageSize = PdfExporter.this.getPageSize();
                List colsWidth = Arrays.asList(col1Width, col2Width);
                // A4 pages fit 21 rows and Letter pages fit 20. The query cap is 512 pages' worth,
                // e.g. 21 × 512 = 10752 records on A4.
                int numRows = pageSize.getWidth() == 595 ? 21 : 20;
                int limit = numRows * 512;
                HeartRateRepository db = new HeartRateRepository(context);
                List<HeartRateRecord> records = new ArrayList<>();

                if (dateRange == null) {
                    records = db.queryTop(limit);
                } else {
                    records = db.queryRecords(dateRange.getLong("START_DATE"), dateRange.getLong("END_DATE"), null, limit);
                }
                // An empty result ends the export with the no_data message, which also keeps
                // records.get(0) below from failing.
                if (records.size() == 0) {
                    error = new Exception(context.getString(R.string.no_data));
                    return false;
                }
                // The property is process-wide and stays set after the export ends.
                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                // Sorts oldest first by timeTested, so page one starts with the earliest record
                // and the header period runs from first to last.
                Collections.sort(records, new Comparator<HeartRateRecord>() {
                    @Override
                    public int compare(HeartRateRecord o1, HeartRateRecord o2) {
                        return Long.compare(o1.timeTested, o2.timeTested);
                    }
                });

                int marginTop = 10;
                // Centers the two columns; e.g. on A4 with col1Width 150, (595 − 464) / 2 = 65.
                int margin = (pageSize.getWidth() - (col1Width + col2Width)) / 2;
                int cellWidth = pageSize.getWidth() == 595 ? 100 : 103;
                int headerHeight = 46;
                int footerHeight = 34;
                // the first page holds three records fewer than the others
                int numPages = (records.size() + 3) / numRows;
                // This is ceiling division of records + 3 by numRows. With 40 records on A4, 43 /
                // 21 = 2 remainder 1, giving 3 pages: records 0–17, 18–38 and 39.
                int remaining = (records.size() + 3) % numRows != 0 ? 1 : 0;
                numPages += remaining;
                HeartRateRecord firstRecord = records.get(0);
                HeartRateRecord lastRecord = records.get(records.size() - 1);
                List header = Arrays.asList(this.context.getString(R.string.export_result), this.context.getString(R.string.export_wave));
                int parentWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(pageSize.getWidth(), View.MeasureSpec.UNSPECIFIED);
                int parentHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(pageSize.getHeight(), View.MeasureSpec.UNSPECIFIED);

                int startRow, endRow, tableHeight, posY;
                String text;
                ArrayList rows;
                for (int i = 0; i < numPages; i++) {
                    int page = i % 5;
                    rows = new ArrayList();
                    if (i == 0) {
                        startRow = 0;
                        endRow = numRows - 2;
                        // Centers numRows rows of 35 vertically: (842 − 735) / 2 = 53 on A4 and
                        // (792 − 700) / 2 = 46 on Letter.
                        posY = ((pageSize.getHeight() - (numRows * 35)) / 2);
                        // On A4 this is 842 − 46 − 34 − 53 − 10 − 10 = 689 for the first page's
                        // table.
                        tableHeight = pageSize.getHeight() - headerHeight - footerHeight - posY - marginTop - marginTop;
                        // The header row comes first, and the loop below adds at most numRows − 3
                        // records (0 to 17 on A4), so the table's endRow of numRows − 2 covers
                        // header plus records.
                        rows.add(header);
                        for (int r = startRow; r < endRow - 1; r++) {
                            if (r < records.size()) {
                                HeartRateRecord record = records.get(r);
                                // The index shown is the zero-based position in the sorted list,
                                // so the first row reads "#0".
                                rows.add(PdfExporter.this.formatEntry(record, r));
                            }
                        }
                        View topHeader = createHeader(pageSize);
                        TextView period = topHeader.findViewById(R.id.pdf_period);
                        if (period != null) {
                            // The period spans the first and last sorted records; a header layout
                            // without pdf_period just skips it.
                            text = context.getString(R.string.pdf_period, dateFormat.format(new Date(firstRecord.getTimestamp())), dateFormat.format(new Date(lastRecord.getTimestamp())));
                            period.setText(text);
                        }
                        topHeader.setPadding(margin, posY, margin, 0);
                        View footer = createFooter(pageSize);
                        footer.setPadding(margin, 0, margin, 0);
                        // Each page inflates pdf_content and fills its top, content and bottom
                        // containers. Only the first page gets the top header. Adding to pages
                        // here fixes the order drawPages follows.
                        View content = inflater.inflate(R.layout.pdf_content, null);
                        pages.add(content);

                        LinearLayout layout = new LinearLayout(context);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        TableChartView table1 = new TableChartView(context);
                        table1.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
                        table1.setNumColumns(2);
                        table1.setNumRows(endRow);
                        // The first page's table starts 10 down inside its container, below the
                        // header; later pages use posY instead.
                        table1.setTableOrigin(new Point(margin, 10));
                        table1.setColumnWidths(colsWidth);
                        table1.setPageNumber(i);
                        table1.setCellSize(new Size(cellWidth, itemHeight));
                        table1.setPageData(rows, i);
                        table1.setLayoutParams(new ViewGroup.LayoutParams(parentWidthMeasureSpec, tableHeight));
                        layout.addView(table1);
                        LinearLayout topContent = content.findViewById(R.id.mTopContentView);
                        topContent.addView(topHeader);
                        LinearLayout wrapLayout = content.findViewById(R.id.mContentView);
                        wrapLayout.addView(layout);
                        LinearLayout bottomContent = content.findViewById((R.id.mBottomContentView));
                        bottomContent.addView(footer);
                    } else {
                        // Later pages have no header, so the table gets the page height less the
                        // top margin and the footer.
                        tableHeight = pageSize.getHeight() - marginTop - footerHeight;
                        posY = ((pageSize.getHeight() - (numRows * 35)) / 2);
                        startRow = 0;
                        endRow = numRows;
                        for (int r = startRow; r < endRow; r++) {
                            // The subtraction of 3 compensates for the three rows the first page
                            // lacks: on A4, page 1 maps r 0–20 to records 18–38 and page 2 starts
                            // at 39.
                            int idx = i * numRows + r + startRow - 2 - 1;
                            if (idx < records.size()) {
                                HeartRateRecord record = records.get(idx);
                                rows.add(PdfExporter.this.formatEntry(record, idx));
                            }
                        }
                        View footer = createFooter(pageSize);
                        footer.setPadding(margin, 0, margin, 0);
                        View content = inflater.inflate(R.layout.pdf_content, null);
                        pages.add(content);
                        LinearLayout layout = new LinearLayout(context);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        TableChartView table1 = new TableChartView(context);
                        table1.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
                        table1.setNumColumns(2);
                        table1.setNumRows(endRow);
                        table1.setTableOrigin(new Point(margin, posY));
                        table1.setColumnWidths(colsWidth);
                        table1.setPageNumber(i);
                        table1.setCellSize(new Size(cellWidth, itemHeight));
                        table1.setPageData(rows, i);
                        table1.setLayoutParams(new ViewGroup.LayoutParams(parentWidthMeasureSpec, tableHeight));
                        layout.addView(table1);
                        // add the table into the page
                        LinearLayout wrapLayout = content.findViewById(R.id.mContentView);
                        wrapLayout.addView(layout);
                        LinearLayout bottomContent = content.findViewById((R.id.mBottomContentView));
                        bottomContent.addView(footer);
                    }
                }
                PdfDocument pdfDocument = new PdfDocument();
                // Drawing and writing both happen on the background thread, and writeFile closes
                // the document.
                PdfExporter.this.drawPages(pdfDocument, pages, pageSize);
                PdfExporter.this.writeFile(pdfDocument);
                return true;
            } catch (Exception ex) {
                error = ex;
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            showResult(result);
        }

        /**
         * Inflated without a parent and measured at the exact page width with an unspecified
         * height, since mode 0 is UNSPECIFIED. drawPages measures it again as part of the page.
         */
        public final View createHeader(Size pageSize) {
            View header = inflater.inflate(R.layout.pdf_header, null);
            int parentWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(pageSize.getWidth(), View.MeasureSpec.EXACTLY);
            int parentHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
            header.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
            return header;
        }

        public final View createFooter(Size pageSize) {
            View bottomFooter = inflater.inflate(R.layout.pdf_footer, null);
            int parentWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(pageSize.getWidth(), View.MeasureSpec.EXACTLY);
            int parentHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
            bottomFooter.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
            return bottomFooter;
        }

        /**
         * The dialog is dismissed before the callback runs. Every false result sets error first,
         * so onError never receives a null exception from this task.
         */
        public void showResult(Boolean result) {
            super.onPostExecute(result);
            if (this.progressDialog != null && (this.progressDialog.isShowing())) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
            if (result) {
                callback.onSuccess();
            } else {
                callback.onError(error);
            }
        }
    }

    /**
     * Receives the outcome of a finished export task through exactly one of its two methods.
     */
    public interface ExportCallback {
        void onSuccess();
        void onError(Exception ex);
    }
}
