package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garteno.heartrate.R;

import java.io.IOException;

/**
 * The pages of a PDF file, one item each, rendered into a bitmap when the item is shown.
 */
public class PdfPageAdapter extends RecyclerView.Adapter<PdfPageAdapter.PageHolder> {
    public final Context context;
    public final PdfRenderer renderer;

    public PdfPageAdapter(Context context, ParcelFileDescriptor descriptor) throws IOException {
        this.context = context;
        this.renderer = new PdfRenderer(descriptor);
    }

    @Override
    public int getItemCount() {
        return renderer.getPageCount();
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PageHolder(LayoutInflater.from(context).inflate(R.layout.pdf_page_item, parent, false));
    }

    /**
     * Only one page may be open at a time, so each page is opened, drawn at twice its size in
     * points on white, and closed again.
     */
    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        PdfRenderer.Page page = renderer.openPage(position);
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        holder.image.setImageBitmap(bitmap);
    }

    public static class PageHolder extends RecyclerView.ViewHolder {
        public final ImageView image;

        public PageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.pdf_page_image);
        }
    }
}
