/*
 * Stands in for Android's PDF writer and reader under Robolectric. The document shadow draws each
 * page between startPage and finishPage on a white bitmap through a canvas that also records text
 * operators. writeTo, which throws once close has run, turns the finished pages into a PDF that
 * holds a picture and an invisible text layer for each page. The renderer shadow reads such a file
 * back by pairing each MediaBox with the next image stream and inflating it into a bitmap. Its
 * page shadow looks up the renderer's shadow and scales that bitmap into the caller's bitmap.
 */
package launch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

/**
 * Stand-in for the host's PDF engine, which Robolectric lacks (Android's PdfDocument writes through
 * Skia and PdfRenderer reads through pdfium, both native). Registered in robolectric.properties.
 * PdfDocument: each page is drawn on a bitmap of the page's size in points; writeTo writes a real PDF
 * with that picture as the page and the text drawn on the page as an invisible text layer.
 * PdfRenderer: reads the pages of such a file (page size and picture) and draws them into a bitmap.
 */
public final class PdfHost {
    private PdfHost() {
    }

    /** A canvas on the page's bitmap that also keeps the text drawn on it, where it lands. */
    static final class TextCanvas extends Canvas {
        /**
         * One finished text operator per drawText call, in draw order; writeTo appends them after
         * the picture.
         */
        final List<String> text = new ArrayList<>();
        /**
         * The page height in points, since startPage sizes the bitmap in points; it flips y to
         * PDF's bottom-left origin, so a baseline at 100 on an 842-high page lands at 742.
         */
        final int height;

        TextCanvas(Bitmap bitmap) {
            super(bitmap);
            height = bitmap.getHeight();
        }

        @Override
        public void drawText(String s, float x, float y, Paint paint) {
            // Recorded before drawing, so the text reaches both the pixels and the text layer.
            keep(s, x, y, paint);
            super.drawText(s, x, y, paint);
        }

        @Override
        public void drawText(CharSequence s, int start, int end, float x, float y, Paint paint) {
            // Only the drawn slice start..end is kept.
            keep(s.subSequence(start, end).toString(), x, y, paint);
            super.drawText(s, start, end, x, y, paint);
        }

        private void keep(String s, float x, float y, Paint paint) {
            float[] at = {x, y};
            // The canvas matrix is applied so translated draws land in page coordinates: after
            // translate(20, 30), text at (10, 10) is placed at (30, 40). The text size is not
            // scaled.
            getMatrix().mapPoints(at);
            StringBuilder escaped = new StringBuilder();
            for (char c : s.toCharArray()) {
                // Parentheses and backslashes are escaped as PDF literal strings require;
                // characters above 255 become '?' because the content is written as ISO-8859-1.
                escaped.append(c == '(' || c == ')' || c == '\\' ? "\\" + c : c < 256 ? String.valueOf(c) : "?");
            }
            // Render mode 3 makes the text invisible but still present; Locale.US keeps the dot as
            // the decimal separator that PDF syntax needs.
            text.add(String.format(java.util.Locale.US, "BT 3 Tr /F1 %.1f Tf 1 0 0 1 %.1f %.1f Tm (%s) Tj ET\n",
                    paint.getTextSize(), at[0], height - at[1], escaped));
        }
    }

    @Implements(PdfDocument.class)
    public static class Document {
        /**
         * These three lists run in parallel by page order and grow together in finishPage.
         */
        private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
        private final List<TextCanvas> finished = new ArrayList<>();
        private final List<Bitmap> pictures = new ArrayList<>();
        private Bitmap current;
        private TextCanvas canvas;
        private boolean closed;

        /**
         * Nothing native is created; all of the document's state lives in this shadow.
         */
        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            if (closed) {
                throw new IllegalStateException("document is closed!");
            }
            // One point maps to one pixel, so the page's picture has the page's size.
            current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            // A new bitmap is transparent, and writeTo drops alpha, so without white the blank
            // areas would turn black.
            current.eraseColor(Color.WHITE);
            canvas = new TextCanvas(current);
            // The Page is built reflectively around the recording canvas, so the app draws on it.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            // Stores the info of the page passed in, with the picture and text of the page most
            // recently started.
            pages.add(page.getInfo());
            pictures.add(current);
            finished.add(canvas);
        }

        @Implementation
        protected void close() {
            // Only marks the document closed; writeTo and startPage then throw.
            closed = true;
        }

        /** Objects: 1 catalog, 2 page tree, 3 font, then per page: page, contents, picture. */
        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            if (closed) {
                throw new IllegalStateException("document is closed!");
            }
            // The PDF is built in memory so pdf.size() gives each object's byte offset for the
            // xref table.
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> offsets = new ArrayList<>();
            write(pdf, "%PDF-1.4\n");
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < pages.size(); i++) {
                // Objects 1 to 3 are fixed and each page takes three, so page i is object 4 + 3i;
                // two pages give "4 0 R 7 0 R".
                kids.append(4 + 3 * i).append(" 0 R ");
            }
            object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
            object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
            object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
            for (int i = 0; i < pages.size(); i++) {
                int w = pages.get(i).getPageWidth();
                int h = pages.get(i).getPageHeight();
                // Object n is the page, n + 1 its contents and n + 2 its picture; object() numbers
                // objects by call order, so these writes must stay in this order.
                int n = 4 + 3 * i;
                object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents " + (n + 1)
                        + " 0 R /Resources << /Font << /F1 3 0 R >> /XObject << /Im1 " + (n + 2) + " 0 R >> >> >>");
                // cm stretches the unit-square image to w by h, and q/Q keep that scale away from
                // the text operators.
                StringBuilder contents = new StringBuilder("q " + w + " 0 0 " + h + " 0 0 cm /Im1 Do Q\n");
                for (String line : finished.get(i).text) {
                    contents.append(line);
                }
                stream(pdf, offsets, "", contents.toString().getBytes(StandardCharsets.ISO_8859_1));
                int[] argb = new int[w * h];
                pictures.get(i).getPixels(argb, 0, w, 0, 0, w, h);
                ByteArrayOutputStream rgb = new ByteArrayOutputStream();
                // Closing the deflater finishes the compressed stream before rgb is read.
                try (DeflaterOutputStream deflate = new DeflaterOutputStream(rgb)) {
                    for (int p : argb) {
                        // Keeps red, green and blue and drops alpha: 0xFF336699 gives 0x33, 0x66,
                        // 0x99.
                        deflate.write(new byte[]{(byte) (p >> 16), (byte) (p >> 8), (byte) p});
                    }
                }
                stream(pdf, offsets, "/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", rgb.toByteArray());
            }
            int xref = pdf.size();
            // Entry 0 is the free-list head, so the count is the number of objects plus one.
            StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) {
                // Each entry is 20 bytes: a 10-digit offset, generation, n, space and newline.
                table.append(String.format(java.util.Locale.US, "%010d 00000 n \n", offset));
            }
            write(pdf, table + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            pdf.writeTo(out);
        }

        private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
            // The offset is taken before writing, and the number is the list size after adding, so
            // objects count from 1 in call order.
            offsets.add(pdf.size());
            write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
        }

        private static void stream(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] data) {
            offsets.add(pdf.size());
            // A dict passed in must end with a space, because /Length follows it directly.
            write(pdf, offsets.size() + " 0 obj\n<< " + dict + "/Length " + data.length + " >>\nstream\n");
            pdf.write(data, 0, data.length);
            write(pdf, "\nendstream\nendobj\n");
        }

        private static void write(ByteArrayOutputStream pdf, String s) {
            // ISO-8859-1 gives one byte per char, so offsets stay exact.
            byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
            pdf.write(bytes, 0, bytes.length);
        }
    }

    @Implements(PdfRenderer.class)
    public static class Renderer {
        private static final Pattern PAGE = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\]");
        /**
         * Matches an image dict as writeTo writes it, capturing width, height and Length; the end
         * of the match is the first data byte.
         */
        private static final Pattern PICTURE = Pattern.compile("/Width (\\d+) /Height (\\d+) [^>]*/Length (\\d+) >>\nstream\n");
        final List<int[]> sizes = new ArrayList<>();
        final List<Bitmap> pictures = new ArrayList<>();
        /**
         * The shadowed renderer, handed to each Page so its shadow can find this one.
         */
        @RealObject
        PdfRenderer real;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(input.getFileDescriptor());
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            // One char per byte, so matcher indices are byte offsets into data.
            String text = new String(data, StandardCharsets.ISO_8859_1);
            Matcher page = PAGE.matcher(text);
            Matcher picture = PICTURE.matcher(text);
            // The next MediaBox is paired with the next picture, which works because writeTo
            // writes each page dict before its image; reading stops when either pattern runs out.
            while (text.startsWith("%PDF") && page.find() && picture.find()) {
                sizes.add(new int[]{Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2))});
                pictures.add(decode(data, picture.end(), Integer.parseInt(picture.group(3)),
                        Integer.parseInt(picture.group(1)), Integer.parseInt(picture.group(2))));
            }
            if (sizes.isEmpty()) {
                throw new IOException("file not in PDF format or corrupted");
            }
        }

        /**
         * Inflates Length bytes from start into a w*h*3 RGB buffer, stopping when the buffer is
         * full or the stream ends.
         */
        private static Bitmap decode(byte[] data, int start, int length, int w, int h) throws IOException {
            Inflater inflater = new Inflater();
            inflater.setInput(data, start, length);
            byte[] rgb = new byte[w * h * 3];
            try {
                for (int n = 0; n < rgb.length && !inflater.finished(); ) {
                    n += inflater.inflate(rgb, n, rgb.length - n);
                }
            } catch (DataFormatException e) {
                throw new IOException("file not in PDF format or corrupted", e);
            }
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++) {
                // & 255 undoes Java's signed bytes: byte -103 becomes 153. Color.rgb makes each
                // pixel opaque.
                argb[i] = Color.rgb(rgb[3 * i] & 255, rgb[3 * i + 1] & 255, rgb[3 * i + 2] & 255);
            }
            return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        }

        @Implementation
        protected int getPageCount() {
            return sizes.size();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            if (index < 0 || index >= sizes.size()) {
                throw new IllegalArgumentException("Invalid page index");
            }
            // The Page is built reflectively; RendererPage's constructor receives the real
            // renderer and the index.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class RendererPage {
        private Renderer document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer outer, int index) {
            // Fetches the renderer's shadow, whose sizes and pictures this page reads.
            this.document = Shadow.extract(outer);
            this.index = index;
        }

        @Implementation
        protected int getWidth() {
            // The MediaBox width, which is also the picture's pixel width.
            return document.sizes.get(index)[0];
        }

        @Implementation
        protected int getHeight() {
            return document.sizes.get(index)[1];
        }

        /** With no transform the page fills the clip (or the whole bitmap), as on Android. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // A null clip means the whole destination bitmap.
            Rect area = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
            Canvas canvas = new Canvas(destination);
            // The clip bounds drawing even when a caller's transform reaches past it.
            canvas.clipRect(area);
            if (transform != null) {
                canvas.concat(transform);
            } else {
                canvas.translate(area.left, area.top);
                // The picture is scaled to fill the area: a 595 by 842 page drawn into 1190 by
                // 1684 gets a scale of 2 on each axis.
                canvas.scale(area.width() / (float) getWidth(), area.height() / (float) getHeight());
            }
            canvas.drawBitmap(document.pictures.get(index), 0, 0, null);
        }

        @Implementation
        protected void close() {
        }
    }
}
