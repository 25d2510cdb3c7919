package com.jalrator.barolo.records;

import static com.jalrator.barolo.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrator.barolo.R;
import com.jalrator.barolo.localdb.model.LocalAttachment;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.localdb.repo.LocalRecordRepo;
import com.jalrator.barolo.main.MainActivity;
import com.jalrator.barolo.main.adapter.FabAdapter;
import com.jalrator.barolo.records.activity.CreditCardCameraActivity;
import com.jalrator.barolo.records.activity.DetailViewActivity;
import com.jalrator.barolo.records.activity.EditRecordActivity;
import com.jalrator.barolo.records.activity.NewRecordActivity;
import com.jalrator.barolo.records.icon.IconPickActivity;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.DataHolder;
import com.jalrator.barolo.viewer.ImageViewerActivity;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** Card photos, an image attachment opened in the viewer and a custom icon, from the main screen. Needs the Parse server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordAttachmentsTest.JpegCamera.class)
public class RecordAttachmentsTest {

    /** The device's back camera: every picture is a 320x240 JPEG (Robolectric's own hands over no image data). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Test
    public void cardPhotosAreCroppedStoredEncryptedAndShown() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        CreditCardCameraActivity camera = Robolectric.buildActivity(CreditCardCameraActivity.class, newRecord(start(), 7)).setup().get();
        camera.surfaceChanged(((SurfaceView) camera.findViewById(R.id.cc_view_surface_view)).getHolder(), 0, 320, 240);
        press(camera.findViewById(R.id.cc_view_take_photo));
        idle(1200);
        press(camera.findViewById(R.id.cc_view_take_photo));
        NewRecordActivity card = Robolectric.buildActivity(NewRecordActivity.class, shadowOf(camera).getNextStartedActivityForResult().intent).setup().get();
        ((TextView) card.findViewById(R.id.new_record_title)).setText("Visa");
        save(card);

        LocalRecord record = find("Visa");
        assertEquals(2, record.getAttachments().size());
        for (LocalAttachment side : record.getAttachments()) {
            assertNull(bitmap(Files.readAllBytes(Paths.get(side.getFilePath(card)))));
            Bitmap photo = bitmap(Util.readAndDecryptFile(side.getFilePath(card), Util.getHeuristicsPrefix(card)));
            assertEquals(1.588, (double) photo.getWidth() / photo.getHeight(), 0.05);
        }
        DetailViewActivity detail = detail(record);
        waitFor(() -> drawable(detail, R.id.detail_cc_image) != null);
    }

    @Test
    public void newCardPhotosInTheEditScreenLeaveTheStoredOnesUntilTheSave() throws Exception {
        cardPhotosAreCroppedStoredEncryptedAndShown();
        LocalRecord record = find("Visa");
        EditRecordActivity edit = Robolectric.buildActivity(EditRecordActivity.class, new Intent(app(), EditRecordActivity.class).putExtra("RECORD_ID", record.getItemId())).setup().get();
        idle(600);
        edit.findViewById(R.id.cc_fab_new_photo).performClick();
        idle(500);
        DataHolder.getInstance().put("CC_FRONT", Bitmap.createBitmap(318, 200, Bitmap.Config.ARGB_8888));
        DataHolder.getInstance().put("CC_BACK", Bitmap.createBitmap(318, 200, Bitmap.Config.ARGB_8888));
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        for (LocalAttachment side : record.getAttachments())
            assertTrue(new File(side.getFilePath(edit)).exists());
        save(edit);

        assertEquals(2, find("Visa").getAttachments().size());
        for (LocalAttachment side : find("Visa").getAttachments())
            assertTrue(new File(side.getFilePath(edit)).exists());
        for (LocalAttachment side : record.getAttachments())
            assertFalse(new File(side.getFilePath(edit)).exists());
    }

    @Test
    public void imageAttachmentIsStoredEncryptedAndOpensDecryptedInTheViewer() throws Exception {
        NewRecordActivity login = Robolectric.buildActivity(NewRecordActivity.class, newRecord(start(), 17)).setup().get();
        idle(600);
        ((TextView) login.findViewById(R.id.new_record_title)).setText("Shop");
        login.findViewById(R.id.fab_new_photo).performClick();
        idle(1000);
        pickFromGallery(login);
        waitFor(() -> ((RecyclerView) login.findViewById(R.id.attachments_fields)).getChildCount() == 1);
        save(login);

        LocalRecord record = find("Shop");
        assertNull(bitmap(Files.readAllBytes(Paths.get(record.getAttachments().get(0).getFilePath(login)))));
        DetailViewActivity detail = detail(record);
        waitFor(() -> detail.findViewById(R.id.detail_attachment_photo) != null);
        detail.findViewById(R.id.detail_attachment_photo).performClick();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        waitFor(() -> drawable(viewer, R.id.image_view) != null);
        assertEquals(64, drawable(viewer, R.id.image_view).getIntrinsicWidth());
        assertEquals(48, drawable(viewer, R.id.image_view).getIntrinsicHeight());
    }

    @Test
    public void customIconIsMadeFromAPictureAndPicked() throws Exception {
        NewRecordActivity login = Robolectric.buildActivity(NewRecordActivity.class, newRecord(start(), 17)).setup().get();
        idle(600);
        login.findViewById(R.id.current_icon_container).performClick();
        Intent open = shadowOf(login).getNextStartedActivityForResult().intent;
        IconPickActivity pick = Robolectric.buildActivity(IconPickActivity.class, open).setup().get();
        idle(500);
        View newIcon = pick.findViewById(R.id.new_custom_icon);
        newIcon.performClick();
        pickFromGallery(pick);
        RecyclerView grid = ((View) newIcon.getParent()).findViewById(R.id.icons_grid);
        waitFor(() -> grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1) != null);
        grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1).itemView.performClick();
        shadowOf(pick).clickMenuItem(R.id.action_new_record);

        Intent picked = shadowOf(pick).getResultIntent();
        Bitmap icon = bitmap(Files.readAllBytes(Paths.get(picked.getStringExtra("CUSTOM_ICON_PATH"))));
        assertEquals(250, icon.getWidth());
        assertEquals(250, icon.getHeight());
        shadowOf(login).receiveResult(open, shadowOf(pick).getResultCode(), picked);
        ((TextView) login.findViewById(R.id.new_record_title)).setText("Forum");
        save(login);
        assertEquals(picked.getStringExtra("CUSTOM_ICON_NAME"), find("Forum").getIconName());
    }

    /** Answers the "gallery or camera" dialog with the gallery and returns a 64x48 picture from it. */
    private static void pickFromGallery(Activity screen) throws Exception {
        idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        File file = new File(screen.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(500);
    }

    /** The main screen of a newly signed-up account (which starts with the default types). */
    private static MainActivity start() throws Exception {
        if (ParseUser.getCurrentUser() != null)
            ParseUser.logOut();
        signUp();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        return mainScreen();
    }

    /** Picks the type in the main screen's new-record sheet; the intent of the screen it opens. */
    private static Intent newRecord(MainActivity main, int typeId) throws Exception {
        main.findViewById(R.id.new_record).performClick();
        RecyclerView sheet = main.findViewById(R.id.fab_view);
        waitFor(() -> {
            for (int i = 0; i < sheet.getAdapter().getItemCount(); i++)
                if (((FabAdapter) sheet.getAdapter()).items.get(i).iconResId == typeId && sheet.findViewHolderForAdapterPosition(i) != null)
                    return sheet.findViewHolderForAdapterPosition(i).itemView.performClick();
            return false;
        });
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static DetailViewActivity detail(LocalRecord record) throws Exception {
        Intent intent = new Intent(app(), DetailViewActivity.class).putExtra("RECORD_DETAIL_ID", record.getItemId());
        DetailViewActivity screen = Robolectric.buildActivity(DetailViewActivity.class, intent).setup().get();
        waitFor(() -> ((TextView) screen.findViewById(R.id.detail_title)).getText().length() > 0);
        return screen;
    }

    private static Bitmap bitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static Drawable drawable(Activity screen, int id) {
        ImageView view = screen.findViewById(id);
        return view == null ? null : view.getDrawable();
    }

    private static void press(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void save(Activity screen) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_new_record);
        waitFor(screen::isFinishing);
    }

    private static LocalRecord find(String title) {
        for (LocalRecord record : LocalRecordRepo.getAllRecords())
            if (title.equals(record.getTitleName()))
                return record;
        return null;
    }
}
