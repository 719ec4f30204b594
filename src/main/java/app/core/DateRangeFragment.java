/*
 * Dialog screen that collects a report format (PDF or CSV) and a date range, then starts an export
 * for that range. One click handler serves every button. It updates the format and the button
 * tints, recomputes the range for preset buttons, and shows custom date controls whose pickers
 * write into the same two calendars. On generate it packs both calendar times into a Bundle for
 * the exporter. The view, its listeners and the default last-week start are set up in
 * onCreateView, so onClick relies on that having run.
 */
package app.core;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.garteno.heartrate.App;
import com.garteno.heartrate.R;

import java.text.DateFormat;
import java.util.Calendar;

import javax.inject.Inject;

public class DateRangeFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set in onCreateView; every handler reads views through it, so it must not be used before the
     * view exists.
     */
    public DateRangeBinding binding;
    /**
     * Start of the range; preset buttons replace this object while the start picker changes it in
     * place, and its time in millis is what the export receives.
     */
    public Calendar startCalendar;
    @Inject
    ExportHelper reportExporter;
    /**
     * End of the range; presets reset it to the current moment, so the range ends at the time of
     * the click, not at midnight.
     */
    public Calendar endCalendar;
    /**
     * View.GONE until the custom button is tapped, and back to GONE when any preset is tapped; it
     * gates the custom-date part of onClick.
     */
    public int customVisibility;
    // 2 = PDF, 1 = CSV
    public int selectedFormat;

    public final String tag = DateRangeFragment.class.getSimpleName();

    /**
     * Both calendars start at the moment of construction, the custom date controls start hidden
     * and PDF is the default format.
     */
    public DateRangeFragment() {
        this.startCalendar = Calendar.getInstance();
        this.endCalendar = Calendar.getInstance();
        this.customVisibility = View.GONE;
        this.selectedFormat = 2;
    }

    @Override
    public void onClick(View v) {
        // Format buttons act as a two-way toggle: the tapped one gets the accent tint, the other
        // dark grey.
        if (v == this.binding.pdfButton || v == this.binding.csvButton) {
            if (v == this.binding.csvButton) {
                this.selectedFormat = 1;
                this.binding.csvButton.setBackgroundTintList(ColorStateList.valueOf(this.requireContext().getColor(R.color.colorAccent)));
                this.binding.pdfButton.setBackgroundTintList(ColorStateList.valueOf(this.requireContext().getColor(R.color.dark_grey)));
            } else {
                this.selectedFormat = 2;
                this.binding.pdfButton.setBackgroundTintList(ColorStateList.valueOf(this.requireContext().getColor(R.color.colorAccent)));
                this.binding.csvButton.setBackgroundTintList(ColorStateList.valueOf(this.requireContext().getColor(R.color.dark_grey)));
            }

            // Description and button label are rebuilt from selectedFormat so they match the last
            // format tapped; the PDF string takes a format argument, the CSV one none.
            this.binding.fileTypeDesc.setText(this.selectedFormat == 2 ?
                    this.requireContext().getString(R.string.export_pdf_file_type_desc, "512") :
                    this.requireContext().getString(R.string.export_csv_file_type_desc));
            this.binding.generateButton.setText(this.requireContext().getString(R.string.generate_report_btn, this.selectedFormat == 2 ? "PDF" : "CSV"));
        }

        // Range buttons behave as a four-way radio group; the id comparisons below give the accent
        // tint to just the tapped one.
        if (v == this.binding.lastWeekButton || v == this.binding.lastMonthButton || v == this.binding.lastYearButton || v == this.binding.customButton) {
            int colorAccent = R.color.colorAccent;
            int darkGrey = R.color.dark_grey;

            this.binding.lastWeekButton.setBackgroundTintList(ColorStateList.valueOf(this.requireContext().getColor(v.getId() == R.id.btn_option_last_week ? colorAccent : darkGrey)));
            this.binding.lastMonthButton.setBackgroundTintList(ColorStateList.valueOf(this.requireContext().getColor(v.getId() == R.id.btn_option_last_month ? colorAccent : darkGrey)));
            this.binding.lastYearButton.setBackgroundTintList(ColorStateList.valueOf(this.requireContext().getColor(v.getId() == R.id.btn_option_last_year ? colorAccent : darkGrey)));
            this.binding.customButton.setBackgroundTintList(ColorStateList.valueOf(this.requireContext().getColor(v.getId() == R.id.btn_option_custom ? colorAccent : darkGrey)));

            // Only the custom button reveals the start and end controls; any preset hides them
            // again.
            this.customVisibility = v == this.binding.customButton ? View.VISIBLE : View.GONE;
            this.binding.startDateButton.setVisibility(this.customVisibility);
            this.binding.endDateButton.setVisibility(this.customVisibility);
            this.binding.startDateText.setVisibility(this.customVisibility);
            this.binding.endDateText.setVisibility(this.customVisibility);

            // Presets recompute the start from now and set the end to now; the custom button
            // changes neither calendar, so it starts from the range chosen last. Example: last
            // week at noon on the 15th gives a start of noon on the 8th.
            if (v == this.binding.lastWeekButton) {
                this.startCalendar = Calendar.getInstance();
                this.startCalendar.add(Calendar.DAY_OF_YEAR, -7);
                this.endCalendar = Calendar.getInstance();
            } else if (v == this.binding.lastMonthButton) {
                this.startCalendar = Calendar.getInstance();
                // Calendar.add clamps the day to the target month's length, so last month from
                // March 31 gives February 28, or 29 in a leap year.
                this.startCalendar.add(Calendar.MONTH, -1);
                this.endCalendar = Calendar.getInstance();
            } else if (v == this.binding.lastYearButton) {
                this.startCalendar = Calendar.getInstance();
                this.startCalendar.add(Calendar.YEAR, -1);
                this.endCalendar = Calendar.getInstance();
            }
        }

        // Runs after any click while the custom controls are shown, format clicks included, so the
        // two date labels are refreshed from the calendars each time.
        if (this.customVisibility == View.VISIBLE) {
            this.binding.startDateText.setText(DateFormat.getDateInstance().format(this.startCalendar.getTime()));
            this.binding.endDateText.setText(DateFormat.getDateInstance().format(this.endCalendar.getTime()));

            if (v == this.binding.startDateButton) {
                // Calendar months count from 0, as the month DatePickerDialog takes and returns
                // does, so values pass through unchanged.
                int y = this.startCalendar.get(Calendar.YEAR);
                int m = this.startCalendar.get(Calendar.MONTH);
                int d = this.startCalendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dp = new DatePickerDialog(this.requireContext(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // Only year, month and day change; the time of day already in the
                                // calendar is kept, so a picked date still carries the time of the
                                // earlier preset or of construction.
                                startCalendar.set(Calendar.YEAR, year);
                                startCalendar.set(Calendar.MONTH, month);
                                startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                binding.startDateText.setText(DateFormat.getDateInstance().format(startCalendar.getTime()));

                                String TAG = tag;
                                StringBuilder select_start_date = new StringBuilder().append("Select start date: ").append(year).append(":").append(month).append(":").append(dayOfMonth);
                            }
                        }, y, m, d);
                dp.setTitle(R.string.custom_range_start_btn);
                dp.show();


            } else if (v == this.binding.endDateButton) {
                int y = this.endCalendar.get(Calendar.YEAR);
                int m = this.endCalendar.get(Calendar.MONTH);
                int d = this.endCalendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dp = new DatePickerDialog(this.requireContext(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                endCalendar.set(Calendar.YEAR, year);
                                endCalendar.set(Calendar.MONTH, month);
                                endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                binding.endDateText.setText(DateFormat.getDateInstance().format(endCalendar.getTime()));

                                String TAG = tag;
                                StringBuilder select_end_date = new StringBuilder().append("Select end date: ").append(year).append(":").append(month).append(":").append(dayOfMonth);
                            }
                        }, y, m, d);
                dp.setTitle(R.string.custom_range_end_btn);
                dp.show();
            }

        }


        // Generate is checked last, so it uses the format and range left by all earlier clicks.
        if (v == this.binding.generateButton) {
            // The exporter is fetched from the application component on each generate, which
            // requires the host Application to be App.
            AppComponent appComponentMain = ((App) requireActivity().getApplication()).appComponent;
            this.reportExporter = appComponentMain.exportHelper();
            Bundle extras = new Bundle();
            // Both ends are sent as epoch milliseconds under START_DATE and END_DATE.
            extras.putLong("START_DATE", this.startCalendar.getTimeInMillis());
            extras.putLong("END_DATE", this.endCalendar.getTimeInMillis());
            // 2 starts the PDF export and 1 the CSV export; any other value starts nothing.
            if (this.selectedFormat == 2) {
                this.reportExporter.startPdfExport(this.requireActivity(), extras);
            } else if (this.selectedFormat == 1) {
                this.reportExporter.startExport(this.requireActivity(), extras);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Style must be set in onCreate, before onCreateDialog builds the dialog, for the
        // frameless theme to apply.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned root itself.
        this.binding = DateRangeBinding.inflate(inflater, container, false);

        this.binding.csvButton.setOnClickListener(this);
        this.binding.pdfButton.setOnClickListener(this);
        this.binding.lastWeekButton.setOnClickListener(this);
        this.binding.lastMonthButton.setOnClickListener(this);
        this.binding.lastYearButton.setOnClickListener(this);
        this.binding.customButton.setOnClickListener(this);
        this.binding.startDateButton.setOnClickListener(this);
        this.binding.endDateButton.setOnClickListener(this);
        // Initial label uses the default format, matching the PDF description set below.
        this.binding.generateButton.setText(this.requireContext().getString(R.string.generate_report_btn, this.selectedFormat == 2 ? "PDF" : "CSV"));
        this.binding.generateButton.setOnClickListener(this);

        // Moves the start back seven days from construction time, so the first range equals the
        // last-week preset while the end stays at construction time.
        this.startCalendar.add(Calendar.DAY_OF_YEAR, -7);


        this.binding.fileTypeDesc.setText(this.requireContext().getString(R.string.export_pdf_file_type_desc, "512"));


        this.binding.toolbar.setTitle(this.requireActivity().getString(R.string.export_history));
        this.binding.toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The toolbar's back icon dismisses the dialog rather than navigating.
        this.binding.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        return this.binding.getRoot();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature must run before the dialog gets its content view, which the fragment sets
        // later, so removing the title here is still allowed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Sets the enter and exit animation style for this dialog's window only.
        dialog.getWindow().getAttributes().windowAnimations = R.style.popupAnim;
        return dialog;
    }
}
