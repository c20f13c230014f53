/*
 * Shows the images that MediaStore lists on external storage in a grid whose first cell opens the
 * camera, and returns a chosen image's path to the caller. onResume loads the grid, after camera
 * and storage permissions are granted on SDK 23 and up. loadGallery fills the master image list
 * and per-folder counts, and a popup on the action bar title rebuilds the grid for one folder. A
 * camera photo is written to an app-specific temp file, moved or copied into the public Pictures
 * folder under a timestamp name, and passed to FileHelper before the lists are re-queried. In
 * single mode a tap returns the path as the PATH extra, and in multi mode taps toggle up to four
 * checked images.
 */
package com.gartavio.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import gartavio.library.utility.DisplayUtils;
import com.gartavio.core.helper.FileHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.models.Gallery;
import com.gartavio.lovely.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GalleryActivity extends AbstractBaseActivity implements View.OnClickListener {
    /**
     * Must match the request code passed in loadGalleryOrRequestPermissions, or the result is dropped by
     * the default branch.
     */
    private final int permissionRequestCode = 127;

    /**
     * Master list. Each entry's index equals its position here, and adapters built on filtered
     * lists use that index to reach the shared entry and its isCheck flag.
     */
    private ArrayList<Gallery> images = new ArrayList<>();
    private ArrayList<DirectoryItem> directories = new ArrayList<>();
    /**
     * Images checked in multi mode, kept in step with selectedCount and the isCheck flags in
     * images.
     */
    private ArrayList<Gallery> selectedImages = new ArrayList<>();
    private GridView gridView;
    private TextView categoryText;
    /**
     * Count of checked images, which onItemClick keeps at four or fewer.
     */
    private int selectedCount;
    private int mode;
    /**
     * Set by createImageFile to the camera's output file and read back in onActivityResult to move
     * it.
     */
    String photoPath;

    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        getSupportActionBar().setCustomView(R.layout.actionbar_gallery);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setElevation(0);

        // MODE_SINGLE is used when the caller sends no MODE extra.
        mode = getIntent().getIntExtra("MODE", MODE_SINGLE);
        if(mode == MODE_MULTI) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the lists are reloaded after returning from the camera or the
        // permission dialog. Below SDK 23 permissions are granted at install time, so the gallery
        // loads directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            loadGalleryOrRequestPermissions();
        } else {
            loadGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions, final @NonNull int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                // Results arrive in request order, CAMERA then WRITE_EXTERNAL_STORAGE, and both
                // must be granted. A shorter array, as from an interrupted request, counts as a
                // denial and closes the activity.
                if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    loadGallery();
                } else {
                    Log.d("GalleryActivity", "Permission always deny");
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void loadGalleryOrRequestPermissions() {
        if (getApplicationContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadGallery();
        } else {
            this.requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 1 is the one used by dispatchTakePictureIntent.
                case 1:
                    // The destination in the public Pictures folder is named only now, once the
                    // photo exists.
                    String path = createImagePath();

                    File from      = new File(photoPath);
                    File to        = new File(path);

                    // Fall back to copying when the file cannot be moved across storages
                    if(!from.renameTo(to)){
                        // Copies in 1024-byte chunks until read returns -1.
                        byte[] buf = new byte[1024];
                        int bytesRead;

                        FileInputStream fin;
                        FileOutputStream fout;

                        try {
                            fin   = new FileInputStream(from);
                            fout  = new FileOutputStream(to);

                            while ((bytesRead = fin.read(buf, 0, buf.length)) != -1) {
                                fout.write(buf, 0, bytesRead);
                            }

                            fin.close();
                            fout.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Leaves the switch, so after a failed copy the temp file is kept and
                            // the lists and grid are not refreshed.
                            break;
                        }
                    }

                    // After a successful rename nothing is left at photoPath. After a copy this
                    // removes the temp source.
                    File f = new File(photoPath);
                    f.delete();

                    notifyMediaChanged(path);

                    // Both lists are re-queried and the grid rebuilt on the new images list before
                    // the entry below is added to that same list.
                    images = queryImages();
                    directories = queryDirectories();

                    gridView.setAdapter(new GalleryActivity.GalleryGridAdapter(getApplicationContext(), images));

                    Gallery imageInfo = new Gallery();
                    imageInfo.imagePath = path;
                    // The folder's name, as MediaStore's bucket name, for the folder filter.
                    imageInfo.directoryName = to.getParentFile().getName();
                    // The index is the entry's position in images: after a re-query of 10 images
                    // the new entry gets index 10 at position 10.
                    imageInfo.index = images.size();
                    images.add(imageInfo);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCategory:
                showCategoryMenu();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                break;
        }

        return ret;
    }

    private void loadGallery() {
        images = queryImages();
        directories = queryDirectories();

        // categoryText and its click listener are set only here, so the category popup is
        // reachable only after a load.
        categoryText = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvCategory);
        categoryText.setOnClickListener(this);

        GalleryGridAdapter gridViewAdapter = new GalleryGridAdapter(getApplicationContext(), images);

        gridView = (GridView) findViewById(R.id.gvGallery);
        gridView.setAdapter(gridViewAdapter);
        // The first adapter stays the click listener after later setAdapter calls. It reads
        // parent.getAdapter() on each click, so clicks map through whichever list is shown.
        gridView.setOnItemClickListener(gridViewAdapter);
    }

    private ArrayList<Gallery> queryImages() {
        ArrayList<Gallery> imageInfoArray = new ArrayList<>();

        // Sorted by descending _ID. The running index gives each entry its position in the list,
        // and a null or empty cursor yields an empty list.
        String[] column = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
        String orderBy = MediaStore.Images.Media._ID;

        Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, null, null, orderBy + " DESC");

        int index = 0;

        if (imageCursor != null && imageCursor.getCount() > 0) {
            while (imageCursor.moveToNext()) {
                Gallery imageInfo = new Gallery();
                String dirctoryName = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                imageInfo.directoryName = dirctoryName;
                imageInfo.imagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                imageInfo.index = index;
                index++;
                imageInfoArray.add(imageInfo);
            }
        }
        if (imageCursor != null) {
            imageCursor.close();
        }

        return imageInfoArray;
    }

    private ArrayList<DirectoryItem> queryDirectories() {
        ArrayList<DirectoryItem> directoryItemArray = new ArrayList<>();

        String[] column = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
        String orderBy = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;

        int i;

        // Sorted by bucket name, so equal names come together. Each row is matched against earlier
        // items by name: buckets A, A, B give [A (2), B (1)].
        Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, null, null, orderBy);

        if (imageCursor != null && imageCursor.getCount() > 0) {
            while (imageCursor.moveToNext()) {

                String dirctoryName = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

                if (directoryItemArray.size() == 0) {
                    DirectoryItem directoryItem = new DirectoryItem();
                    directoryItem.directoryName = dirctoryName;
                    directoryItem.imageCount = 1;
                    directoryItemArray.add(directoryItem);
                } else {
                    boolean findDirectory = false;

                    for (i = 0; i < directoryItemArray.size(); i++) {
                        if (directoryItemArray.get(i).directoryName.equals(dirctoryName)) {
                            directoryItemArray.get(i).imageCount++;
                            findDirectory = true;
                            break;
                        }
                    }

                    if (!findDirectory) {
                        DirectoryItem directoryItem = new DirectoryItem();
                        directoryItem.directoryName = dirctoryName;
                        directoryItem.imageCount = 1;
                        directoryItemArray.add(directoryItem);
                    }
                }
            }
        }
        if (imageCursor != null) {
            imageCursor.close();
        }

        return directoryItemArray;
    }

    private void showCategoryMenu() {
        final PopupMenu popupMenu = new PopupMenu(this, categoryText);

        // Item id -1 stands for all images. Each folder item's id is its position in directories,
        // which the click handler uses to pick the folder back out.
        popupMenu.getMenu().add(0, -1, 0, getString(R.string.actionbar_gallery_all) + " (" + images.size() + ")");

        for (int i = 0; i < directories.size(); i++) {
            String directoryName = directories.get(i).directoryName;
            String count = Integer.toString(directories.get(i).imageCount);

            popupMenu.getMenu().add(0, i, 0, directoryName + " (" + count + ")");
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int selectIndex = menuItem.getItemId();

                // Any id other than -1 indexes directories: id 2 shows only the images whose
                // directoryName equals directories.get(2).directoryName.
                if (selectIndex == -1) {
                    gridView.setAdapter(new GalleryGridAdapter(getApplicationContext(), images));
                    categoryText.setText(getString(R.string.actionbar_gallery_all));
                } else {
                    // The filtered list holds the same Gallery objects as images, so check state
                    // is shared between views.
                    ArrayList<Gallery> tempImageInfoArray = new ArrayList<>();

                    for (int i = 0; i < images.size(); i++) {
                        if (images.get(i).directoryName.equals(directories.get(selectIndex).directoryName)) {
                            tempImageInfoArray.add(images.get(i));
                        }
                    }

                    gridView.setAdapter(new GalleryGridAdapter(getApplicationContext(), tempImageInfoArray));
                    categoryText.setText(directories.get(selectIndex).directoryName);
                }

                return true;
            }
        });
        popupMenu.show();
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Only proceeds when some activity can handle the capture intent.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // Only confirms that a file can be created. The URI below comes from a second
                // call, which overwrites photoPath, so photoPath names the file handed to the
                // camera.
                photoFile = createImageFile();
            } catch (IOException ignored) {
            }

            if (photoFile != null) {
                try {
                    // The authority is the package name plus .fileprovider, and FileProvider
                    // accepts it only if a provider is declared with that authority.
                    Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                            getApplicationContext().getPackageName() + ".fileprovider",
                            createImageFile());
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The prefix holds the local time as yyyyMMdd_HHmmss, and createTempFile adds extra characters
     * so two captures in the same second get different files in the app's external Pictures
     * folder.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Makes the public Pictures folder if it is missing and returns a path in it named by the
     * current time as yyyyMMddHHmmss plus .jpg.
     */
    private String createImagePath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();

        File file = new File(path);

        if (!file.exists()) {
            file.mkdirs();
        }

        Date myDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(myDate);
        Date date = calendar.getTime();

        SimpleDateFormat outputFmt = new SimpleDateFormat("yyyyMMddHHmmss");
        String output = outputFmt.format(date);
        path = path + "/" + output + ".jpg";

        LogHelper.writeLog("GalleryActivity", path);
        return path;
    }

    private void notifyMediaChanged(String file) {
        FileHelper.getInstance().changeFileNotify(this, file);
    }

    /**
     * Passes the path back as the PATH extra with RESULT_OK and closes the activity.
     */
    private void returnImagePath(String imagePath) {
        Intent intent = new Intent();

        intent.putExtra("PATH", imagePath);

        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Position 0 is the camera cell, so getCount is the list size plus one and the image at
     * position p is imageList.get(p - 1).
     */
    private class GalleryGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        Context context;
        ArrayList<Gallery> imageList;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        private final int itemSize;

        GalleryGridAdapter(Context context, ArrayList<Gallery> imagePathArray) {
            super();
            this.context = context;
            this.imageList = imagePathArray;

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            int deviceWidth = displaymetrics.widthPixels;

            // Three columns after the outer and inner paddings
            itemSize = (deviceWidth - DisplayUtils.DpToPixel(getApplication(), 5) * 2 - DisplayUtils.DpToPixel(context, 10) * 2) / 3;

        }

        @Override
        public int getCount() {
            return imageList.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Type 2 is the camera cell and type 3 is an image. Both use the same layout, so a
         * recycled view fits either type.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 2;
            } else {
                return 3;
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final GalleryViewHolder viewHolder;
            final int type = getItemViewType(i);

            if (view == null) {
                view = inflater.inflate(R.layout.list_item_gallery, viewGroup, false);
                viewHolder = new GalleryViewHolder();
                viewHolder.image = (ImageView) view.findViewById(R.id.pictureImage);
                viewHolder.cbCheck = (CheckBox) view.findViewById(R.id.cbCheck);
                view.setTag(viewHolder);
            } else {
                viewHolder = (GalleryViewHolder) view.getTag();
            }

            // Every cell is a square of itemSize on each side.
            view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));

            switch (type) {
                case 2:
                    // Hidden explicitly because a recycled view may have shown a checkbox before.
                    viewHolder.cbCheck.setVisibility(View.INVISIBLE);
                    viewHolder.image.setImageResource(R.drawable.gallery_loading_image_100dp);
                    break;
                case 3:
                    // Reads the entry from the master list through its index, so isCheck matches
                    // what onItemClick changed.
                    int arrayIndex = imageList.get(i - 1).index;
                    Gallery imageInfo = images.get(arrayIndex);

                    try {
                        if(mode == MODE_MULTI) {
                            viewHolder.cbCheck.setVisibility(View.VISIBLE);
                        }

                        // Any failure while loading or binding this cell is only logged, and the
                        // cell keeps what it showed before.
                        ImageLoader.setLocalImage(viewHolder.image, imageInfo.imagePath, itemSize, itemSize);

                        viewHolder.cbCheck.setChecked(imageInfo.isCheck);
                    } catch (Exception e) {
                        LogHelper.writeLogDebug("GalleryActivity", e.getMessage());
                    }

                    break;
                default:
                    break;
            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int type = parent.getAdapter().getItemViewType(position);

            switch (type) {
                case 2:
                    dispatchTakePictureIntent();
                    break;
                case 3:
                    GalleryGridAdapter adapter = (GalleryGridAdapter) parent.getAdapter();

                    // Maps the tapped cell back to images the same way getView does, then acts on
                    // that shared entry.
                    int arrayIndex = adapter.imageList.get(position - 1).index;
                    Gallery item = images.get(arrayIndex);

                    int index = item.index;

                    if (mode == MODE_SINGLE) {
                        returnImagePath(item.imagePath);
                    } else if (mode == MODE_MULTI) {
                        // A checked image is unchecked and removed from selectedImages by matching
                        // index. An unchecked image is checked only while fewer than four are
                        // selected, so a fifth tap changes nothing.
                        if (images.get(index).isCheck) {
                            images.get(index).isCheck = false;

                            for (int i = 0; i < selectedImages.size(); i++) {
                                if (index == selectedImages.get(i).index) {
                                    selectedImages.remove(i);
                                }
                            }

                            selectedCount--;
                        } else if (!images.get(index).isCheck && selectedCount < 4) {
                            images.get(index).isCheck = true;
                            selectedImages.add(images.get(index));
                            selectedCount++;
                        }
                        // Redraws the checkboxes of the grid currently shown.
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private class GalleryViewHolder {
        public CheckBox cbCheck;
        public ImageView image;
    }

    /**
     * A folder name with the number of MediaStore rows in it, built by queryDirectories and shown
     * in the category popup.
     */
    private class DirectoryItem {
        String directoryName;
        int imageCount;
    }
}
