/*
 * Backs an editable RecyclerView of attachments where each row shows a thumbnail or file-type icon
 * with a delete overlay. Callers append Attachment objects through addAttachment. onBindViewHolder
 * chooses the display from the attachment's parsed type, and the photo view's tag stops a late
 * worker-thread result from landing on a recycled row. A tap on a row's frame goes through
 * AttachmentViewHolder to the callback built in onCreateViewHolder. After confirmation that
 * callback deletes the local file, may call LocalRecordRepo through EditRecordActivity, removes
 * the row, and hides the activity's container once the list is empty.
 */
package com.jalrator.barolo.records.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalAttachment;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.records.activity.EditRecordActivity;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.IMyViewHolderClicks;
import com.jalrator.barolo.util.helper.ImageUtil;
import com.jalrator.barolo.util.helper.SizeHelper;

import java.util.ArrayList;
import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter {
    static final String TAG = "AttachmentAdapter";
    Context context;
    /**
     * The adapter is only notified of appends made through addAttachment and of removals made by
     * its own delete flow, so any other change to this public list needs its own notify call.
     */
    public List<Attachment> attachments;
    /**
     * Found once in the constructor and hidden when a delete leaves the list empty; this class
     * never makes it visible again.
     */
    LinearLayout container;

    public AttachmentAdapter(Context context) {
        this.context = context;
        this.attachments = new ArrayList<>();
        // The cast means the adapter must be built with an Activity whose content view is already
        // set; otherwise the lookup finds no container, and the empty-list hide step would fail.
        container = (LinearLayout) ((Activity) context).findViewById(R.id.attachment_container);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    // This function updates the adapter attachment list by adding a new attachment entry into it
    public final void addAttachment(Attachment attachment) {
        attachments.add(attachment);
        // The item is appended at the end, so the inserted position is the new size minus one:
        // with two items present, the new one is at position 2, and only that row gets bound.
        this.notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder creates only AttachmentViewHolder instances, so this cast holds.
        final AttachmentViewHolder viewHolder = (AttachmentViewHolder) holder;
        // The prefix is fetched once per bind and captured by the worker thread below, so the
        // synchronous thumbnail read and the background full-file read both use the same value.
        final String prefix = Util.getHeuristicsPrefix(context);

        final Attachment attachment = attachments.get(position);
        // The tag records which Attachment object this reused row currently shows, and the worker
        // thread's result is applied only if the tag still refers to that same object.
        viewHolder.photo.setTag(attachment);
        // Each bind starts in the loading state, with the spinner shown and the overlay hidden, so
        // a reused row never keeps the previous item's finished state.
        viewHolder.loading.setVisibility(View.VISIBLE);
        viewHolder.deleteOverlay.setVisibility(View.INVISIBLE);

        // Any type other than IMAGE or PDF falls through to the branch that picks an icon from the
        // file name.
        Constants.ATTACHMENT_TYPE type = LocalAttachment.parseType(attachment.getString("type"));

        if (type == Constants.ATTACHMENT_TYPE.IMAGE) {
            viewHolder.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final String thumbnailPath = attachment.getThumbnailPath(context);
            final String attachmentPath = attachment.getAttachmentPath(context);

            // Checking existence of the thumbnail file
            boolean isThumbnailFileFound = thumbnailPath != null && Util.fileExists(thumbnailPath);
            // A thumbnail file is read and decoded right here on the UI thread; if decoding gives
            // no bitmap, the broken-image drawable is shown instead.
            if (isThumbnailFileFound) {
                // Decrypting image bitmap
                byte[] data = Util.readAndDecryptFile(thumbnailPath, prefix);
                // Converting decrypted byte array into bitmap
                final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    viewHolder.photo.setImageBitmap(bitmap);
                } else {
                    viewHolder.photo.setImageResource(R.drawable.image_broken);
                }
                viewHolder.loading.setVisibility(View.INVISIBLE);
                viewHolder.deleteOverlay.setVisibility(View.VISIBLE);
            } else {
                // Without a thumbnail, the full attachment file is read and downsampled off the UI
                // thread; if that file is also missing, the broken-image drawable is shown at
                // once.
                if (Util.fileExists(attachmentPath)) {
                    // Starting a new thread to avoid hogging the UI thread with image decryption
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            byte[] data = Util.readAndDecryptFile(attachmentPath, prefix);

                            BitmapFactory.Options o = new BitmapFactory.Options();
                            // The first decode only fills in the image's width and height, with no
                            // pixels. computeInSampleSize uses those bounds to pick a reduction
                            // factor toward a 100 dp square, and the second decode then loads the
                            // reduced bitmap.
                            o.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, o);
                            int target = SizeHelper.dpToPx(100, context);
                            o.inJustDecodeBounds = false;
                            o.inSampleSize = ImageUtil.computeInSampleSize(o, target, target);
                            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);


                            // Posting to the UI thread to update the image view
                            viewHolder.photo.post(new Runnable() {
                                // This runs on the UI thread. The tag comparison is by identity,
                                // so if the row was rebound to another attachment while the thread
                                // ran, this bitmap is dropped instead of overwriting the new
                                // item's image.
                                public void run() {
                                    // Setting the decrypted image bitmap on image view
                                    if (viewHolder.photo.getTag() != attachment) {
                                        return;
                                    }

                                    if (bitmap != null) {
                                        viewHolder.photo.setImageBitmap(bitmap);
                                    } else {
                                        viewHolder.photo.setImageResource(R.drawable.image_broken);
                                    }
                                    viewHolder.loading.setVisibility(View.INVISIBLE);
                                    viewHolder.deleteOverlay.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    }).start();

                } else {
                    viewHolder.photo.setImageResource(R.drawable.image_broken);
                    viewHolder.loading.setVisibility(View.INVISIBLE);
                    viewHolder.deleteOverlay.setVisibility(View.VISIBLE);
                }
            }
        } else {
            //  If attachment type is pdf, then add a generic pdf icon
            if (type == Constants.ATTACHMENT_TYPE.PDF) {
                final VectorDrawableCompat vector = VectorDrawableCompat.create(context.getResources(), R.drawable.file_pdf, context.getTheme());
                // getColor(int) is the deprecated overload, which is why the method suppresses
                // deprecation warnings; both icon branches use this same tint.
                vector.setTint(context.getResources().getColor(R.color.colorPrimaryDark_Light));
                viewHolder.photo.setImageDrawable(vector);
                viewHolder.photo.setScaleType(ImageView.ScaleType.FIT_XY);
                // The spinner is hidden and the overlay shown 250 ms after the icon is set, not
                // immediately.
                viewHolder.photo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.loading.setVisibility(View.INVISIBLE);
                        viewHolder.deleteOverlay.setVisibility(View.VISIBLE);
                    }
                }, 250);
            } else {
                // For other types, Util.getFileIcon chooses the icon resource from the
                // attachment's file name.
                final VectorDrawableCompat vector = VectorDrawableCompat.create(context.getResources(), Util.getFileIcon(attachment.getAttachmentFileName()), context.getTheme());
                vector.setTint(context.getResources().getColor(R.color.colorPrimaryDark_Light));
                viewHolder.photo.setImageDrawable(vector);
                viewHolder.photo.setScaleType(ImageView.ScaleType.FIT_XY);
                viewHolder.photo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.loading.setVisibility(View.INVISIBLE);
                        viewHolder.deleteOverlay.setVisibility(View.VISIBLE);
                    }
                }, 250);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_layout, parent, false);
        return new AttachmentViewHolder(view, new IMyViewHolderClicks() {
            @Override
            public void onItemClick(View caller, final int position) {
                // getAdapterPosition gives NO_POSITION when the row is being removed or is not yet
                // laid out, such as a tap just after a delete, so such taps are ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Keeping the object rather than the position keeps the delayed delete aimed at
                // this item, even if earlier rows are removed first.
                final Attachment selected = attachments.get(position);
                // Nothing is deleted until the positive button is pressed; the negative button
                // only dismisses the dialog.
                Util.createAlertDialog(context,
                        null,
                        context.getString(R.string.record_attachment_warning_msg),
                        context.getString(R.string.delete_str),
                        context.getString(R.string.cancel_str),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface inDialog, int which) {

                                // The attachment is captured at tap time, and its current index is
                                // looked up when this runnable runs, 500 ms after the tap.
                                view.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Since the item is deleted
                                        // We should also delete it from existing record
                                        // For this, we
                                        // 1. Get the element at the position when user asked to remove
                                        // 2. Delete its local file
                                        // 3. If in EditRecordActivity, call deleteAttachment of LocalRecordRepo
                                        final int index = attachments.indexOf(selected);
                                        // indexOf compares with equals and returns -1 when the
                                        // item is already gone, for example when a second
                                        // confirmation for the same attachment runs after the
                                        // first removed it, so that run does nothing.
                                        if (index < 0) {
                                            return;
                                        }
                                        Attachment attachment = attachments.get(index);
                                        if (attachment != null) {
                                            try {
                                                // The local file is deleted before any repository
                                                // call. If either step throws, the error is only
                                                // logged and the row is still removed below.
                                                Util.deleteFile(attachment.getAttachmentPath(context));
                                                // The remote entry is deleted only inside
                                                // EditRecordActivity with a non-null localRecord,
                                                // and hasChanges is set first. Anywhere else, only the
                                                // local file is deleted.
                                                if (context instanceof EditRecordActivity) {
                                                    EditRecordActivity editRecordActivity = ((EditRecordActivity) context);
                                                    if(editRecordActivity.localRecord!=null){
                                                        // We get the LocalRecord from EditRecordActivity & then continue
                                                        // Deleting the remote entry
                                                        editRecordActivity.hasChanges = true;
                                                        // The callback is an inner-class instance bound to
                                                        // this EditRecordActivity, and it carries the
                                                        // removed attachment.
                                                        LocalRecordRepo.deleteAttachment(editRecordActivity.localRecord.getItemId(), attachment.getAttachmentFileName(), editRecordActivity.new DeleteRemoteEntryUpdateUI(attachment));
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                LogUtil.logError("@deleteAttachment " + ex.getMessage());
                                            }
                                        }
                                        // Removal uses the index found at run time, not the tap
                                        // position. For example, if the row was tapped at position
                                        // 3 and row 1 was removed before this ran, indexOf gives 2
                                        // and that row is the one animated out.
                                        attachments.remove(index);
                                        AttachmentAdapter.this.notifyItemRemoved(index);
                                        // Hide attachment layout if no attachments are present
                                        if(AttachmentAdapter.this.getItemCount() == 0)
                                            AttachmentAdapter.this.container.setVisibility(View.GONE);
                                    }
                                }, 500);
                                // The dialog closes right away, while the delete runs 500 ms later
                                // from the row view's message queue.
                                inDialog.dismiss();

                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface inDialog, int which) {
                                inDialog.dismiss();
                            }
                        }, false, false).show();


            }
        });
    }

    /**
     * Holds one row's views and forwards clicks on the row's own frame, together with the current
     * adapter position, to the adapter's callback.
     */
    final static class AttachmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView photo;
        ImageView deleteOverlay;
        ProgressBar loading;
        IMyViewHolderClicks clicks;
        public FrameLayout container;

        AttachmentViewHolder(View itemView, IMyViewHolderClicks inImyViewHolderClicks) {
            super(itemView);
            // This lookup searches inside the row view, so it gets the row's own FrameLayout, even
            // though it uses the same id as the adapter's container field.
            container = (FrameLayout) itemView.findViewById(R.id.attachment_container);
            photo = (ImageView) itemView.findViewById(R.id.attachment_photo);
            deleteOverlay = (ImageView) itemView.findViewById(R.id.delete_overlay);
            loading = (ProgressBar) itemView.findViewById(R.id.attachment_loading);
            clicks = inImyViewHolderClicks;
            container.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            // The position can be NO_POSITION at this point; the adapter's callback filters out
            // that case.
            clicks.onItemClick(view, getAdapterPosition());
        }
    }
}
