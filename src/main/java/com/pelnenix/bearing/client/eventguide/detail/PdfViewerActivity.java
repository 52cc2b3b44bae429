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
import java.util.ArrayList;
import java.util.List;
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

    private final ExecutorService renderer = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Bitmap> pages = new ArrayList<>();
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
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            showErrorAndFinish();
            return;
        }
        binding.pdfProgress.setVisibility(View.VISIBLE);
        final int width = getResources().getDisplayMetrics().widthPixels;
        renderer.execute(() -> renderPages(new File(path), width));
    }

    private void renderPages(File file, int width) {
        final List<Bitmap> rendered = new ArrayList<>();
        boolean failed = false;
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer pdfRenderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < pdfRenderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = pdfRenderer.openPage(i)) {
                    int height = Math.max(1, (int) ((float) width * page.getHeight() / Math.max(1, page.getWidth())));
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    rendered.add(bitmap);
                }
            }
        } catch (IOException | RuntimeException e) {
            CCLogger.error(TAG, "renderPages", "cannot render " + file, e);
            failed = true;
        }
        final boolean error = failed;
        mainHandler.post(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            binding.pdfProgress.setVisibility(View.GONE);
            if (error) {
                showErrorAndFinish();
                return;
            }
            pages.clear();
            pages.addAll(rendered);
            adapter.notifyDataSetChanged();
        });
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
        renderer.shutdownNow();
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
            imageView.setImageBitmap(pages.get(position));
            imageView.setContentDescription(getString(R.string.pdf_viewer_page, position + 1, pages.size()));
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }
}
