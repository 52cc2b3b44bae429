/*
 * Opens a PDF file with PdfRenderer and shows each page as a row of a RecyclerView. onCreate
 * checks the path and queues renderPages on a single-thread executor, which measures every page
 * and posts the heights to the main thread. Binding a row queues renderPage for that page and
 * posts the bitmap back. onDestroy sets closed and queues closeDocument behind any pending
 * renders, so the renderer, its descriptor and every page are used only on that one thread.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.databinding.PdfViewerLayoutBinding;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a downloaded PDF inside the app (used when the event does not allow handing documents
 * to other apps). Extras: "pdfDownload" the file path, "pdfName" the title. The pages are
 * rendered off the main thread and listed one below the other.
 */
public class PdfViewerActivity extends AppCompatActivity {

    private static final String TAG = PdfViewerActivity.class.getSimpleName();
    public static final String EXTRA_PDF_NAME = "pdfName";
    public static final String EXTRA_PDF_PATH = "pdfDownload";

    /**
     * A single thread means the document is opened, pages drawn and the document closed strictly
     * in queue order, with one page open at a time.
     */
    private final ExecutorService renderer = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Each page's height at the screen width; a page's bitmap is rendered only while its row is bound. */
    private int[] pageHeights = new int[0];
    private int pageWidth;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer pdfRenderer;
    /**
     * Volatile because the main thread sets it and the renderer thread reads it.
     */
    private volatile boolean closed;
    private PdfViewerLayoutBinding binding;
    private PageAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = PdfViewerLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        String name = getIntent().getStringExtra(EXTRA_PDF_NAME);
        if (!TextUtils.isEmpty(name)) {
            setTitle(name);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        adapter = new PageAdapter();
        binding.pdfPages.setLayoutManager(new LinearLayoutManager(this));
        binding.pdfPages.setAdapter(adapter);

        String path = getIntent().getStringExtra(EXTRA_PDF_PATH);
        // A missing file ends the screen before any work is queued; onDestroy still queues
        // closeDocument, which skips the null renderer and descriptor.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            showErrorAndFinish();
            return;
        }
        binding.pdfProgress.setVisibility(View.VISIBLE);
        // At least 1 pixel, so page heights and bitmaps never get a zero size.
        final int width = Math.max(1, getResources().getDisplayMetrics().widthPixels);
        // Set before the task is queued, so the renderer thread sees the value.
        pageWidth = width;
        renderer.execute(() -> renderPages(new File(path), width));
    }

    /**
     * Opens the document and measures its pages; the renderer stays open until onDestroy and the
     * pages themselves are drawn one at a time by renderPage.
     */
    private void renderPages(File file, int width) {
        int[] measured = null;
        boolean failed = false;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(descriptor);
            measured = new int[pdfRenderer.getPageCount()];
            for (int i = 0; i < measured.length; i++) {
                try (PdfRenderer.Page page = pdfRenderer.openPage(i)) {
                    // Keeps each page's aspect ratio at the screen width: a 612 by 792 page at
                    // 1080 pixels wide gives 1080 * 792 / 612 = 1397 after truncation, and both
                    // the divisor and the result are kept at least 1.
                    measured[i] = Math.max(1, (int) ((float) width * page.getHeight() / Math.max(1, page.getWidth())));
                }
            }
        } catch (IOException | RuntimeException e) {
            CCLogger.error(TAG, "renderPages", "cannot render " + file, e);
            failed = true;
        }
        final boolean error = failed;
        final int[] heights = measured;
        // Views are touched only on the main thread, and the check drops a result that arrives
        // while the screen is closing.
        mainHandler.post(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            binding.pdfProgress.setVisibility(View.GONE);
            if (error) {
                showErrorAndFinish();
                return;
            }
            // pageHeights is empty until this point, so the list shows no rows before it.
            pageHeights = heights;
            adapter.notifyDataSetChanged();
        });
    }

    /** Draws one page at the screen width, on the renderer thread; null once the screen is gone or memory runs short. */
    @Nullable
    private Bitmap renderPage(int index, int height) {
        // Skips renders that were queued before onDestroy but have not started yet.
        if (closed) {
            return null;
        }
        try (PdfRenderer.Page page = pdfRenderer.openPage(index)) {
            Bitmap bitmap = Bitmap.createBitmap(pageWidth, height, Bitmap.Config.ARGB_8888);
            // Page content is drawn onto white, so pages without their own background do not
            // appear transparent.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "renderPage", "cannot render page " + index, e);
        } catch (OutOfMemoryError e) {
            // A page too large for memory leaves its row blank instead of ending the app.
            CCLogger.error(TAG, "renderPage", "no memory for page " + index);
        }
        return null;
    }

    /** Runs on the renderer thread after every queued page, so no page is drawn from a closed renderer. */
    private void closeDocument() {
        try {
            if (pdfRenderer != null) {
                pdfRenderer.close();
            }
            if (descriptor != null) {
                // The renderer is closed before the descriptor it reads from.
                descriptor.close();
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "closeDocument", "cannot close the document", e);
        }
    }

    private void showErrorAndFinish() {
        Toast.makeText(this, R.string.file_download_failure, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closed = true;
        // Queued rather than run here, so it waits behind page renders already in the queue;
        // shutdown still runs every queued task and then lets the thread end.
        renderer.execute(this::closeDocument);
        renderer.shutdown();
    }

    private class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(imageView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView imageView = (ImageView) holder.itemView;
            // Read on the main thread, where pageHeights is replaced, so the position stays within
            // the current array.
            final int height = pageHeights[position];
            // The row keeps the page's height while its bitmap is drawn, so only the rows on
            // screen are bound and rendered.
            imageView.setImageBitmap(null);
            imageView.setMinimumHeight(height);
            // Example: the first row of a 12-page document gets the arguments 1 and 12.
            imageView.setContentDescription(getString(R.string.pdf_viewer_page, position + 1, pageHeights.length));
            if (closed) {
                // Once closed, no new render is queued and the row stays blank at its measured
                // height.
                return;
            }
            renderer.execute(() -> {
                Bitmap bitmap = renderPage(position, height);
                mainHandler.post(() -> {
                    // If the row has been rebound to another page in the meantime, this bitmap is
                    // dropped, so a page never appears in another page's row.
                    if (bitmap != null && holder.getBindingAdapterPosition() == position) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            });
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            // A recycled row lets go of its page, so at most the bound rows hold bitmaps.
            ((ImageView) holder.itemView).setImageBitmap(null);
        }

        @Override
        public int getItemCount() {
            // Zero until the pages are measured, and it stays zero when loading fails.
            return pageHeights.length;
        }
    }
}
