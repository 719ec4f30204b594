/*
 * Full-screen dialog that pages through a PDF in a snapping vertical list, with toolbar actions to
 * share, save or close. onCreateView builds the toolbar and list, then calls loadPdf, which opens
 * HRPData.pdf from the app's external documents folder through the FileProvider. Only a successful
 * open sets pdfUri; the share and save actions read it through getPdfUri and do nothing while it
 * is null. Each menu click fetches the exporter from the application component.
 */
package app.core;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.garteno.heartrate.App;
import com.garteno.heartrate.R;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

public class PdfPreviewFragment extends DialogFragment implements View.OnClickListener {

    public final String tag = PdfPreviewFragment.class.getSimpleName();
    public PdfPreviewBinding binding;
    public RecyclerView recyclerView;
    /**
     * PagerSnapHelper makes scrolling stop on one page at a time.
     */
    public final SnapHelper snapHelper = new PagerSnapHelper();
    public PdfPageAdapter adapter;

    /**
     * Set only by loadPdf; stays null until a PDF opens, which disables both menu actions.
     */
    public Uri pdfUri = null;

    @Inject
    ExportHelper exporter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A frameless style plus the custom theme lets the dialog fill the screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomTheme);
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        binding = PdfPreviewBinding.inflate(inflater, container, false);
        binding.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.share_menu) {
                    App app = (App) requireActivity().getApplication();
                    // Fetched from the app component on every click, replacing any injected value.
                    exporter = app.appComponent.exportHelper();
                    if (getPdfUri(PdfPreviewFragment.this) != null)
                        exporter.shareFile(requireActivity(), getPdfUri(PdfPreviewFragment.this));
                }
                if (item.getItemId() == R.id.save_menu) {
                    App app = (App) requireActivity().getApplication();
                    exporter = app.appComponent.exportHelper();
                    if (getPdfUri(PdfPreviewFragment.this) != null) {
                        String filestr = getPdfUri(PdfPreviewFragment.this).getLastPathSegment();
                        // The extension runs from the last dot, so "HRPData.pdf" gives ".pdf" and
                        // matches ".PDF" ignoring case. A segment with no dot makes lastIndexOf
                        // return -1, and substring then throws StringIndexOutOfBoundsException.
                        String extension = filestr.substring(filestr.lastIndexOf("."));
                        if (extension.equalsIgnoreCase(".PDF"))
                            exporter.startPdfCreate(requireActivity());
                    }
                }
                // Returns true so every menu click counts as handled.
                return true;
            }
        });
        binding.toolbar.inflateMenu(R.menu.preview_menu);



        // Icons are set only after inflateMenu, because findItem needs the items to exist; a
        // missing item is skipped.
        MenuItem shareMenu = binding.toolbar.getMenu().findItem(R.id.share_menu);
        if (shareMenu != null) {
            IconicsDrawable shareIcon = new IconicsDrawable(requireContext())
                    .icon(GoogleMaterial.Icon.gmd_share)
                    .color(Color.WHITE)
                    .sizeDp(20);
            shareMenu.setIcon(shareIcon);
        }

        MenuItem saveMenu = binding.toolbar.getMenu().findItem(R.id.save_menu);
        if (saveMenu != null) {
            IconicsDrawable saveIcon = new IconicsDrawable(requireContext())
                    .icon(GoogleMaterial.Icon.gmd_save)
                    .color(Color.WHITE)
                    .sizeDp(20);
            saveMenu.setIcon(saveIcon);
        }

        binding.toolbar.setTitle(requireActivity().getString(R.string.pdf_preview_name));
        binding.toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        binding.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        recyclerView = binding.recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        snapHelper.attachToRecyclerView(recyclerView);
        // Must come after recyclerView is assigned, because loadPdf sets the adapter on it.
        loadPdf(pdfUri);
        return binding.getRoot();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the window gets content, which is why it is done here
        // rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.popupAnim;
        return dialog;
    }



    public final void loadPdf(Uri uri) {
        try {

            File outputFile = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "HRPData.pdf");
            // The authority must match a FileProvider declared for the app; otherwise
            // getUriForFile throws IllegalArgumentException.
            Uri outputFileUri = FileProvider.getUriForFile(requireContext(), "com.garteno.heartrate.fileprovider", outputFile);
            // Read-only descriptor. If opening fails, pdfUri is cleared, no adapter is attached
            // and no pages show.
            adapter = new PdfPageAdapter(getContext(), requireContext().getContentResolver().openFileDescriptor(outputFileUri, "r"));
            pdfUri = outputFileUri;
            recyclerView.setAdapter(adapter);
        } catch (IOException e) {
            pdfUri = null;
            Log.e(tag, "Could not open PDF", e);
        }
    }

    /**
     * Static accessor used by the menu listener to read the current URI.
     */
    public static Uri getPdfUri(PdfPreviewFragment fragment) {
        return fragment.pdfUri;
    }

}
