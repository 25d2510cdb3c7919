/*
 * Lists a record's LocalAttachment objects in a RecyclerView and opens them on tap. addAttachment
 * appends a row, reveals the activity's container and, for images, records the file path in
 * imagePaths. onBindViewHolder tags the photo with its attachment and calls displayAttachment, or
 * retries once after 2.5 s when the file is not on disk yet. displayAttachment reads thumbnails on
 * the UI thread and full images on a worker thread. A tap opens ImageViewerActivity with
 * imagePaths and the tapped image's index, or PDFViewerActivity with the PDF path, or shows a
 * toast for other types.
 */
package com.jalrator.barolo.records.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalAttachment;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;
import com.jalrator.barolo.util.helper.ImageUtil;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.viewer.ImageViewerActivity;
import com.jalrator.barolo.viewer.PDFViewerActivity;

import java.io.File;
import java.util.ArrayList;

public class DetailAttachmentAdapter extends RecyclerView.Adapter {
    private static final String TAG = "DetailAttachmentAdapter";
    Context context;
    ArrayList<LocalAttachment> attachments;
    /**
     * Holds entries only for IMAGE attachments, in the order they were added, so its indexes
     * differ from adapter positions. For attachments [pdf, A, B], this list is [A, B], and a tap
     * on B at position 2 maps to index 1.
     */
    ArrayList<String> imagePaths;
    private FrameLayout container;

    public DetailAttachmentAdapter(Context context) {
        this.context = context;
        this.attachments = new ArrayList<>();
        // The Activity cast and one-time lookup require an Activity context whose content view
        // already holds this container.
        container = (FrameLayout) ((Activity) context).findViewById(R.id.detail_attachments_container);
        this.imagePaths = new ArrayList<>();
    }

    // This function updates the adapter attachment list by adding a new attachment entry into it
    public final void addAttachment(LocalAttachment attachment) {
        // Each add makes the container visible, so the first attachment reveals the section.
        container.setVisibility(View.VISIBLE);
        attachments.add(attachment);
        this.notifyItemInserted(getItemCount() - 1);
        if(attachment.getAttachmentType() == Constants.ATTACHMENT_TYPE.IMAGE) {
            // File existence is checked only here at add time; an image whose file is missing now
            // stays null in imagePaths, even if the file appears later.
            if(Util.fileExists(attachment.getFilePath(context))) {
                imagePaths.add(attachment.getFilePath(context));
            }else{
                imagePaths.add(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    // Shows the attachment: for images the decrypted thumbnail or image file,
    // otherwise a generic icon for the file type
    final void displayAttachment(final LocalAttachment attachment, DetailViewHolder viewHolder) {
        final ImageView photo = viewHolder.photo;
        // Fetched on the calling thread and captured by the worker thread, so both reads use the
        // same prefix.
        final String prefix = Util.getHeuristicsPrefix(context);
        if(attachment.getAttachmentType() == Constants.ATTACHMENT_TYPE.IMAGE) {
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final String thumbnailPath = attachment.getThumbnailPath(context);
            final String filePath = attachment.getFilePath(context);

            // Checking existence of the thumbnail file
            boolean isThumbnailFileFound = thumbnailPath != null && Util.fileExists(thumbnailPath);
            // The small thumbnail is decoded synchronously; a failed decode falls back to the
            // broken-image drawable.
            if(isThumbnailFileFound) {
                byte[] data = Util.readAndDecryptFile(thumbnailPath, prefix);
                // Converting decrypted byte array into bitmap
                final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    photo.setImageBitmap(bitmap);
                } else {
                    photo.setImageResource(R.drawable.image_broken);
                }
            } else {
                // Without a thumbnail, the full file is decoded on a worker thread; a missing file
                // shows the broken-image drawable immediately.
                if (Util.fileExists(filePath)) {
                    // Starting a new thread to avoid hogging the UI thread with image decryption

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // The thread checks again that the file exists; if it has gone,
                            // nothing is posted and the view keeps its current image.
                            if (Util.fileExists(filePath)) {

                                byte[] data = Util.readAndDecryptFile(filePath, prefix);

                                BitmapFactory.Options o = new BitmapFactory.Options();
                                // The bounds-only pass gives computeInSampleSize the source size,
                                // so the second decode produces a bitmap reduced toward a 100 dp
                                // square.
                                o.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(data, 0, data.length, o);
                                int target = SizeHelper.dpToPx(100, context);
                                o.inJustDecodeBounds = false;
                                o.inSampleSize = ImageUtil.computeInSampleSize(o, target, target);
                                final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);

                                // Posting to the UI thread to update the image view
                                photo.post(new Runnable() {
                                    public void run() {
                                        // The identity check against the tag drops a bitmap whose
                                        // row has since been rebound to another attachment.
                                        if (photo.getTag(R.id.detail_attachment_photo) != attachment) {
                                            return;
                                        }
                                        // Setting the decrypted image bitmap on image view

                                        if (bitmap != null) {
                                            photo.setImageBitmap(bitmap);
                                        } else {
                                            photo.setImageResource(R.drawable.image_broken);
                                        }

                                    }
                                });
                            }
                        }

                    }).start();

                } else {
                    photo.setImageResource(R.drawable.image_broken);
                }
            }
        }else{
            //  If attachment type is pdf, then add a generic pdf icon
            if(attachment.getAttachmentType() == Constants.ATTACHMENT_TYPE.PDF) {
                final VectorDrawableCompat vector = VectorDrawableCompat.create(context.getResources(), R.drawable.file_pdf, context.getTheme());
                vector.setTint(context.getResources().getColor(R.color.colorPrimaryDark_Light));
                photo.setImageDrawable(vector);
                photo.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                // Non-PDF files get an icon chosen from the cache name, tinted like the PDF icon.
                final VectorDrawableCompat vector = VectorDrawableCompat.create(context.getResources(), Util.getFileIcon(attachment.getCacheName()), context.getTheme());
                vector.setTint(context.getResources().getColor(R.color.colorPrimaryDark_Light));
                photo.setImageDrawable(vector);
                photo.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final DetailViewHolder viewHolder = (DetailViewHolder) holder;
        final LocalAttachment attachment = attachments.get(position);
        // The tag is keyed by the photo's id, so it does not use the view's default tag slot.
        viewHolder.photo.setTag(R.id.detail_attachment_photo, attachment);

        // The attachment shows immediately only when the path is non-null, non-empty, and names an
        // existing file.
        if(attachment.getFilePath(context) != null && attachment.getFilePath(context).length() > 0 &&
                new File(attachment.getFilePath(context)).exists()) {
            displayAttachment(attachment, viewHolder);
        } else {
            // File is not available yet, try again after a delay
            final Handler handler = new Handler();
            // The no-argument Handler posts to the thread running onBindViewHolder, which is the
            // UI thread. There is a single retry after 2500 ms, and it is skipped if the row has
            // been rebound by then; an image still missing then shows the broken drawable.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (viewHolder.photo.getTag(R.id.detail_attachment_photo) == attachment) {
                        displayAttachment(attachment, viewHolder);
                    }
                }
            },2500);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_attachment_layout, parent, false);
        return new DetailViewHolder(view, new IMyViewHolderClicks() {
            @Override
            public void onItemClick(View caller, int position) {
                // Unlike AttachmentAdapter, this callback relies on DetailViewHolder having
                // already filtered NO_POSITION.
                final LocalAttachment attachment = attachments.get(position);
                if(attachment.getAttachmentType() == Constants.ATTACHMENT_TYPE.IMAGE) {
                    // No image paths collected, nothing to show
                    if(imagePaths.size() == 0) {
                        // An empty imagePaths means no image was ever added, so the viewer would
                        // have nothing to page through.
                        Toast.makeText(context,context.getString(R.string.err_internal), Toast.LENGTH_SHORT).show();
                        return;
                    }


                    // Knowing the attachment to be selected filepath
                    String filePath = attachment.getFilePath(context);
                    // Initializing variable for index of current image in set of images
                    int index = 0;
                    // Paths are matched by equals, skipping null entries. index counts every entry
                    // passed, nulls included, so it is a valid position in the list sent to the
                    // viewer.
                    boolean found = false;
                    // Traversing & finding above computed filepath, -1 if it is not there
                    for (String path : imagePaths) {
                        if (path != null && path.equals(filePath)) {
                            found = true;
                            break;
                        }
                        ++index;
                    }
                    // A tapped image whose path was not recorded, for example because its file was
                    // missing at add time, is sent with position -1.
                    if (!found)
                        index = -1;

                    Intent intent = new Intent(context, ImageViewerActivity.class);
                    // The whole image list goes to the viewer, including null entries, together
                    // with the tapped image's index under "POS".
                    intent.putStringArrayListExtra("IMAGES_PATH", imagePaths);
                    intent.putExtra("POS", index);
                    context.startActivity(intent);

                } else {
                    if(attachment.getAttachmentType() == Constants.ATTACHMENT_TYPE.PDF) {
                        // Get file path of PDF, we need to send file path to pdf viewer which will
                        // open the PDF file
                        String filePath = attachment.getFilePath(context);
                        // Checking if filepath is null or not, and if not, checking whether a file exists at that location
                        if(filePath != null && Util.fileExists(filePath)) {
                            // The PDF viewer gets only a file path, so the file must exist on
                            // disk; otherwise an internal-error toast is shown.
                            Intent intent = new Intent(context, PDFViewerActivity.class);
                            intent.putExtra("PDF_FILE_PATH", filePath);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context,context.getString(R.string.err_internal), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Display error message saying file can not be opened
                        String fileName;
                        // The toast uses the attachment file name, falling back to the cache name
                        // when that is null.
                        if (attachment.getAttachmentFileName() != null) {
                            fileName = attachment.getAttachmentFileName();
                        } else {
                            fileName = attachment.getCacheName();
                        }
                        // The formatted string is parsed as HTML, so markup in the resource, or in
                        // the inserted file name, is rendered in the toast.
                        Toast.makeText(context, Html.fromHtml(String.format(context.getString(R.string.file_not_supported), fileName)), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Holds the row's photo view and sends clicks on it to the adapter's callback.
     */
    final static class DetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AppCompatImageView photo;
        IMyViewHolderClicks clicks;

        DetailViewHolder(View itemView, IMyViewHolderClicks inImyViewHolderClicks) {
            super(itemView);
            photo = (AppCompatImageView) itemView.findViewById(R.id.detail_attachment_photo);
            clicks = inImyViewHolderClicks;
            photo.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            int position = getAdapterPosition();
            // Taps on a row that is being removed or not yet laid out have no position and are
            // dropped here.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            clicks.onItemClick(view, position);
        }
    }
}
