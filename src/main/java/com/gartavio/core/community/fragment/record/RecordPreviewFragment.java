/*
 * Shows a recorded clip for review, lets the user decorate, tag and categorise it, then either
 * saves it to the device or passes it to an upload service. A background thread running
 * playPreview decodes frames with FFmpegFrameGrabber and draws each one through FilterRenderer
 * into a GPUImage surface. Each frame gets its recorded effect plus the chosen base filter, and
 * the clip loops while two MediaPlayers play the chosen music and the recorded voice. Most panel
 * changes call stopVideo then startVideo, which rebuilds the players so that new seek and volume
 * values in the shared RecordModel take effect. Saving runs exportVideo on a worker thread. There,
 * cropMusic and mixPreviewAudio prepare audio asynchronously and set audioReady, while every frame
 * is re-rendered with watermark and drawing. muxVideo then waits for that flag, joins the tracks,
 * and transcodeAndSave writes the final file.
 */
package com.gartavio.core.community.fragment.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import gartavio.library.layout.hashtag.views.HashTagEditText;
import gartavio.library.media.AudioEditor;
import gartavio.library.media.callback.AudioFileCallback;
import gartavio.library.media.callback.AudioTaskCallback;
import gartavio.library.media.model.AudioFormat;
import gartavio.library.utility.DeviceInfo;
import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.RecordEditActivity;
import com.gartavio.core.RecordReadyActivity;
import com.gartavio.core.VendorSearchActivity;
import com.gartavio.core.adapter.CategoryAdapter;
import com.gartavio.core.adapter.FilterAdapter;
import com.gartavio.core.adapter.StickerAdapter;
import com.gartavio.core.adapter.listener.ItemClickListener;
import com.gartavio.core.community.fragment.CommunityBaseFragment;
import com.gartavio.core.community.fragment.record.filter.FilterRenderer;
import com.gartavio.core.community.fragment.record.filter.FilterType;
import com.gartavio.core.community.fragment.record.music.MusicRangeSeekbar;
import com.gartavio.core.community.fragment.record.music.listener.FinalValueListener;
import com.gartavio.core.community.fragment.record.music.listener.ValueChangeListener;
import com.gartavio.core.dialog.BannerPopupDialog;
import com.gartavio.core.dialog.listener.DismissListener;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.FileHelper;
import com.gartavio.core.helper.GuideHelper;
import com.gartavio.core.helper.ImageLoader;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.PreviewView;
import com.gartavio.core.layout.customs.TextSticker;
import com.gartavio.core.layout.fragment.FragmentCallback;
import com.gartavio.core.layout.video.DrawingLayout;
import com.gartavio.core.layout.video.gesture.TouchListener;
import com.gartavio.core.models.Banner;
import com.gartavio.core.models.Category;
import com.gartavio.core.models.CustomerTag;
import com.gartavio.core.models.Download;
import com.gartavio.core.models.HashTag;
import com.gartavio.core.models.RecordModel;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.BannerStore;
import com.gartavio.lovely.R;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.gson.Gson;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import com.coremedia.iso.boxes.Container;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

/**
 * Acts as its own click listener and seek bar listener. It is also the FragmentCallback for the
 * sticker and text sheets, so opening a sheet hides the controls. The RecordModel held here is the
 * state that preview, export and upload all read and write.
 */
public class RecordPreviewFragment extends CommunityBaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        FragmentCallback {
    private ImageButton textButton;
    private CircleImageView filterButton;
    private RelativeLayout filterSelectLayout;
    private List<Bitmap> filterBitmaps;
    private Bitmap filterThumb;
    /**
     * Layer of stickers, text and drawings placed over the video. Export overlays its bitmap on
     * every frame, and upload saves it as a PNG.
     */
    private DrawingLayout drawingLayout;
    private StickerFragment stickerSheet;
    private TextStickerFragment textSheet;
    private TextView tagView1, tagView2, tagView3;
    private HashTagEditText titleEditText;
    private TextView hashTagView, friendView, linkView, addLinkView;
    /**
     * Remembers whether the last customer search was started by typing '@' or by the friend
     * button, so addVendor can build the title text to match.
     */
    private VendorSearchActivity.AddMode addMode;

    private RelativeLayout musicSelectLayout;
    private MusicRangeSeekbar musicRangeSeekbar;
    private TextView musicStartView, musicEndView;
    private ImageButton musicConfirmButton;

    private ImageButton audioVolumeButton;
    private RelativeLayout audioVolumeLayout;
    private SeekBar audioVolumeSeekBar, musicVolumeSeekBar;
    private ImageButton audioVolumeConfirmButton;
    private RecyclerView filterRecycler;
    private ProgressBar loadingSpinner;
    private ProgressDialog progressDialog;
    private BannerPopupDialog bannerDialog;

    /**
     * Set once the mixed audio file is ready or known to be absent. The save thread polls it in
     * muxVideo while the audio editor callbacks set it.
     */
    private AtomicBoolean audioReady = new AtomicBoolean(false);
    /**
     * Audio file that muxVideo attaches to the exported video. When it stays empty, only the video
     * track is written.
     */
    private String mixedAudioPath = "";

    CategoryAdapter categoryAdapter;
    List<Category> categories = new ArrayList<>();

    RecyclerView categoryRecycler;
    Category selectedCategory;
    /**
     * -1 means no category row has been tapped yet.
     */
    int selectedCategoryPosition = -1;

    /**
     * Callbacks to the host screen. upload fires after the upload service is started. The other
     * three ask the host to open customer, hash tag and link pickers, whose results come back
     * through addVendor, addHashTag and addLink.
     */
    public interface PreviewListener {
        void upload();
        void getCustomer();
        void getHashTag();
        void getLink();
    }

    /**
     * The model must be set before the view is created, because onCreateView reads its shot mode,
     * scale flag and video size straight away.
     */
    public static RecordPreviewFragment newInstance(RecordModel recordModel) {
        RecordPreviewFragment fragment = new RecordPreviewFragment();
        fragment.setRecordModel(recordModel);
        return fragment;
    }

    private PreviewListener previewListener;
    /**
     * Runs playPreview. A null value means no playback thread is live, and only then does
     * startVideo start a new one.
     */
    private Thread videoThread;
    private PreviewView previewView;
    private GPUImage gpuImage;
    /**
     * Plays the chosen music from previewAudioPath, starting at previewAudioSeek and at
     * previewAudioVolume.
     */
    private MediaPlayer previewPlayer;
    /**
     * Plays the recorded voice from audioPath from its start, at audioVolume.
     */
    private MediaPlayer audioPlayer;
    private RecordModel recordModel;
    private FilterRenderer filterProcessor;
    private View rootView;
    private LinearLayout filterLayout, topGroup, bottomGroup, rightGroup;
    private TextView filterLabel;
    private TextView musicNameView;
    private CircleImageView musicImage;
    private ImageView musicButton;
    private Button uploadButton;

    private ImageButton stickerButton;
    private ImageButton filterConfirmButton;

    /**
     * Loop condition of playPreview. stopVideo clears it so the thread ends at its next check.
     */
    private AtomicBoolean playing = new AtomicBoolean(false);
    /**
     * True while the music range bar is held down, so the start label follows the thumb only
     * during a drag.
     */
    private AtomicBoolean touching = new AtomicBoolean(false);

    private ArrayList<StickerAdapter.StickerItem> stickerItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_record_preview, container, false);

        // The second guide is chained to a click on the first, so the two appear one after the
        // other.
        GuideHelper.showGuide(getContext(), rootView.findViewById(R.id.llGuide01), R.drawable.guide_record_pre_01, "record_pre_01", new GuideHelper.GuideListener() {
            @Override
            public void click() {
                GuideHelper.showGuide(getContext(), rootView.findViewById(R.id.llGuide02), R.drawable.guide_record_pre_02, "record_pre_02", null);
            }

            @Override
            public void next() {

            }
        });

        loadingSpinner = rootView.findViewById(R.id.spinner);
        loadingSpinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_gray2), PorterDuff.Mode.MULTIPLY);
        ImageView ivClose = rootView.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(this);
        topGroup = rootView.findViewById(R.id.llTopGroup);

        musicNameView = rootView.findViewById(R.id.tvMusicName);
        Login login = ConfigHelper.getLogin(getContext());
        if (login != null)
            musicNameView.setText("Original sound - @" + login.firstname);

        musicImage = rootView.findViewById(R.id.ivMusic);
        musicImage.setOnClickListener(this);
        // Posted so that the view is already measured and its width and height give the centre as
        // the pivot. The disc then spins one full turn every 10 seconds, without end.
        musicImage.post(new Runnable() {
            @Override
            public void run() {
                RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , musicImage.getWidth() / 2 ,  musicImage.getHeight() / 2);
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(Animation.INFINITE);
                anim.setDuration(10000);
                musicImage.setAnimation(anim);
            }
        });
        musicButton = rootView.findViewById(R.id.ibMusic);
        musicButton.setOnClickListener(this);

        musicSelectLayout = rootView.findViewById(R.id.rlSelectMusic);
        musicStartView = rootView.findViewById(R.id.tvMusicStart);
        musicEndView = rootView.findViewById(R.id.tvMusicEnd);
        musicConfirmButton = rootView.findViewById(R.id.ibMusicConfirm);
        musicConfirmButton.setOnClickListener(this);
        musicRangeSeekbar = rootView.findViewById(R.id.sbMusic);
        setupMusicRange();

        audioVolumeButton = rootView.findViewById(R.id.ibAudioVolume);
        audioVolumeButton.setOnClickListener(this);
        audioVolumeLayout = rootView.findViewById(R.id.rlSelectAudioVolume);
        audioVolumeSeekBar = rootView.findViewById(R.id.seekBarAudio);
        audioVolumeSeekBar.setOnSeekBarChangeListener(this);
        musicVolumeSeekBar = rootView.findViewById(R.id.seekBarMusic);
        musicVolumeSeekBar.setOnSeekBarChangeListener(this);
        audioVolumeConfirmButton = rootView.findViewById(R.id.ibAudioVolumeConfirm);
        audioVolumeConfirmButton.setOnClickListener(this);

        bottomGroup = rootView.findViewById(R.id.llBottomGroup);
        tagView1 = rootView.findViewById(R.id.tvTag1);
        tagView1.setOnClickListener(this);
        tagView2 = rootView.findViewById(R.id.tvTag2);
        tagView2.setOnClickListener(this);
        tagView3 = rootView.findViewById(R.id.tvTag3);
        tagView3.setOnClickListener(this);

        titleEditText = rootView.findViewById(R.id.etTitle);
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int count) {
                // count == 1 limits this to a single typed character. The AT_CHAR mode tells
                // addVendor that the '@' is already in the title when the picked name comes back.
                if (count == 1 && charSequence.charAt(start) == '@' && previewListener != null) {
                    addMode = VendorSearchActivity.AddMode.AT_CHAR;
                    previewListener.getCustomer();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        rootView.findViewById(R.id.btnSave).setOnClickListener(this);
        uploadButton = rootView.findViewById(R.id.btnUpload);
        uploadButton.setOnClickListener(this);

        categoryAdapter = new CategoryAdapter(getContext(), categories);
        categoryAdapter.setClickListener(new CategoryAdapter.OnCategoryClickListener() {
            @Override
            public void onClick(int position, Category category) {
                // Example: with row 2 selected, tapping row 5 turns row 5 on and makes it
                // selectedCategory, clears row 2 below, and records 5. Tapping row 5 again turns
                // it off and leaves selectedCategory null.
                category.isSelect = !category.isSelect;
                selectedCategory = category.isSelect ? category : null;
                categoryAdapter.notifyItemChanged(position);

                // Only one category stays selected. When a different row is tapped, the previous
                // one is cleared. Tapping the same row again toggles it, and selectedCategory
                // is cleared when the row is deselected.
                if (selectedCategoryPosition >= 0 && position != selectedCategoryPosition) {
                    if (categories.get(selectedCategoryPosition).isSelect) {
                        categories.get(selectedCategoryPosition).isSelect = false;
                    }
                    categoryAdapter.notifyItemChanged(selectedCategoryPosition);
                }
                selectedCategoryPosition = position;
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.scrollToPosition(0);


        categoryRecycler = rootView.findViewById(R.id.rvCategory);
        categoryRecycler.setLayoutManager(linearLayoutManager);
        categoryRecycler.setAdapter(categoryAdapter);

        rightGroup = rootView.findViewById(R.id.llRightGroup);
        ImageButton ibEdit = rootView.findViewById(R.id.ibEdit);
        ibEdit.setOnClickListener(this);
        stickerButton = rootView.findViewById(R.id.ibSticker);
        stickerButton.setOnClickListener(this);
        textButton = rootView.findViewById(R.id.ibText);
        textButton.setOnClickListener(this);

        drawingLayout = rootView.findViewById(R.id.drawingLayout);
        // Lifting a finger anywhere on the drawing area closes whichever panel is open and brings
        // the controls back. Closing the music or volume panel also restarts playback, so the
        // preview plays with the chosen seek and volumes.
        drawingLayout.setDrawingLayoutListener(new TouchListener() {
            @Override
            public void onTouchUp() {
                if (musicSelectLayout.getVisibility() == View.VISIBLE) {
                    if (previewPlayer != null)
                        previewPlayer.stop();
                    musicSelectLayout.setVisibility(View.INVISIBLE);
                    // stopVideo must come first: startVideo only starts a playback thread when
                    // none exists, and stopVideo clears the reference.
                    stopVideo();
                    startVideo();
                }

                if (audioVolumeLayout.getVisibility() == View.VISIBLE) {
                    if (previewPlayer != null)
                        previewPlayer.stop();
                    audioVolumeLayout.setVisibility(View.INVISIBLE);
                    stopVideo();
                    startVideo();
                }

                if (filterSelectLayout.getVisibility() == View.VISIBLE) {
                    filterSelectLayout.setVisibility(View.INVISIBLE);
                }

                setControlsVisible(true);
            }

            @Override
            public void onSingleClick(View view) {
                // A tap on a text sticker takes it off the layer and reopens the text sheet with
                // it. onProduce puts the edited view back.
                if (titleEditText.isFocused()) {
                    hideKeyboard();
                } else if (view instanceof TextSticker) {
                    drawingLayout.removeContent(view);
                    textSheet.show(getActivity().getSupportFragmentManager(), (TextSticker)view);
                }

            }

            @Override
            public void onScroll() {
                setControlsVisible(false);
            }
        });

        stickerItems = loadStickers();

        stickerSheet = StickerFragment.newInstance();
        stickerSheet.setResourceList(stickerItems);
        stickerSheet.setLifeCycleListener(this);
        stickerSheet.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // Position 0 opens the text sheet instead of placing an image. The half-second
                // delay makes it show after the sticker sheet is dismissed at the end of this
                // handler.
                if (position == 0) {
                    // 텍스트 입력
                    drawingLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            textSheet.show(getActivity().getSupportFragmentManager(), null);
                        }
                    }, 500);
                } else {
                    ImageView imageView = new ImageView(getContext());
                    StickerAdapter.StickerItem stickerItem = stickerItems.get(position);
                    ImageLoader.setResourcesImage(imageView, stickerItem.resourceId);

                    // Emoticons, which loadStickers marks as type 1, are placed at 50 dp. Other
                    // stickers are placed at 100 dp. Both start at a fixed point 150 dp by 250 dp
                    // from the layer's corner.
                    int itemSize = DisplayUtils.DpToPixel(getContext(), 100);
                    if (stickerItem.type == 1)
                        itemSize = DisplayUtils.DpToPixel(getContext(), 50);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(itemSize, itemSize);
                    imageView.setLayoutParams(lp);
                    imageView.setX(DisplayUtils.DpToPixel(getContext(), 150));
                    imageView.setY(DisplayUtils.DpToPixel(getContext(), 250));
                    imageView.setAdjustViewBounds(true);
                    drawingLayout.addContent(imageView);
                }
                stickerSheet.dismiss();
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });

        textSheet = TextStickerFragment.newInstance();
        textSheet.setLifeCycleListener(this);

        filterLayout = rootView.findViewById(R.id.llFilter);
        filterLayout.setVisibility(View.INVISIBLE);
        filterButton = rootView.findViewById(R.id.ibFilter);
        filterButton.setOnClickListener(this);
        filterLabel = rootView.findViewById(R.id.tvFilter);
        filterSelectLayout = rootView.findViewById(R.id.rlSelectFilter);

        filterRecycler = rootView.findViewById(R.id.rvFilter);
        filterRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        filterRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                final int[] margin = {
                        StringUtils.DpToPixel(getContext(), 10), // left
                        StringUtils.DpToPixel(getContext(), 5)   // top & bottom
                };

                outRect.set(margin[0], margin[1], 0, margin[1]);

                if (parent.getChildLayoutPosition(view) == 0) {
                    outRect.left = 0;
                }
            }
        });


        // Index 0 is the unfiltered thumbnail. Filtered versions are appended by the callback
        // below as GPUImage delivers them, and a tapped list position is what applyFilter stores
        // as baseSelectFilter.
        filterBitmaps = new ArrayList<>();
        filterThumb = BitmapFactory.decodeResource(getResources(), R.drawable.image_record_filter_thumb);
        filterBitmaps.add(filterThumb);

        GPUImage.getBitmapForMultipleFilters(filterThumb, FilterType.getAllFilters(getContext()), new GPUImage.ResponseListener<Bitmap>() {
            @Override
            public void response(Bitmap input) {
                filterBitmaps.add(input);
            }
        });

        FilterAdapter filterListAdapter = new FilterAdapter(filterBitmaps);
        filterRecycler.setAdapter(filterListAdapter);
        filterListAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                applyFilter(position);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });

        filterConfirmButton = rootView.findViewById(R.id.ibFilterConfirm);
        filterConfirmButton.setOnClickListener(this);

        hashTagView = rootView.findViewById(R.id.tvHashTag);
        hashTagView.setOnClickListener(this);

        friendView = rootView.findViewById(R.id.tvFriend);
        friendView.setOnClickListener(this);

        linkView = rootView.findViewById(R.id.tvLink);
        linkView.setOnClickListener(this);
        linkView.setVisibility(View.INVISIBLE);
        // The link button is shown only to users whose login has seller_use or admin set.
        if (ConfigHelper.getLogin(getContext()).seller_use || ConfigHelper.getLogin(getContext()).admin)
            linkView.setVisibility(View.VISIBLE);

        addLinkView = rootView.findViewById(R.id.tvAddLink);
        addLinkView.setOnClickListener(this);

        previewView = new PreviewView(getContext(), false);
        previewView.setTextureNumber(2);
        previewView.setFlipHorizontal(false);
        previewView.setFlipVertical(false);
        filterProcessor = new FilterRenderer(getContext());
        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(previewView);
        // When-dirty mode redraws the surface only on request, so frames appear as the playback
        // thread pushes them instead of on a continuous loop.
        previewView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        FrameLayout flPreview = rootView.findViewById(R.id.flPreview);
        // Trimmed clips get the filter control. A centre-scaled clip also has stickers disabled
        // and the preview frame resized to the video's aspect ratio.
        if (recordModel.shotMode == RecordModel.ShotMode.trim) {
            filterLayout.setVisibility(View.VISIBLE);
            if (recordModel.scaleCenter) {
                stickerButton.setEnabled(false);
                stickerButton.setAlpha(0.5f);
                previewView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
                ViewGroup.LayoutParams lp = flPreview.getLayoutParams();
                // Height is the video height scaled by the device width over the video width.
                // Example: a 720x1280 video on a 1080 pixel wide device gives 1280 * 1.5 = 1920
                // pixels.
                lp.height = (int) (recordModel.videoHeight * ((double) DeviceInfo.getDeviceWidth()/recordModel.videoWidth));
                flPreview.setLayoutParams(lp);

                LogHelper.writeLogInfo("RecordPreviewFragment", "viewHeight " + DeviceInfo.getDeviceHeight() + ", viewWidth " + DeviceInfo.getDeviceWidth());
                LogHelper.writeLogInfo("RecordPreviewFragment", "videoHeight " + recordModel.videoHeight + ", videoWidth " + recordModel.videoWidth);
                LogHelper.writeLogInfo("RecordPreviewFragment", "flPreview.height " + lp.height);
            }
        }
        flPreview.addView(previewView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        // Loads the audio editing engine that cropMusic and mixPreviewAudio use later. Only a
        // failure to load is reported.
        AudioEditor.load(getContext(), new AudioTaskCallback() {
            @Override
            public void onSuccess() {


            }

            @Override
            public void onFailure(Exception exception) {
                LogHelper.showTest(getActivity(), exception.getMessage());
                LogHelper.writeLogError("RecordPreviewFragment", exception.getMessage());
                exception.printStackTrace();
            }
        });

        return rootView;
    }

    /**
     * Returning false keeps the bar's own touch handling. Pressing the bar stops playback, and the
     * final value listener restarts it from the new start point once the drag ends.
     */
    private void setupMusicRange() {
        musicRangeSeekbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_DOWN:
                        touching.set(true);
                        stopVideo();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touching.set(false);
                        break;
                }
                return false;
            }
        });

        musicRangeSeekbar.setOnRangeSeekbarChangeListener(new ValueChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                if (touching.get()) {
                    // Bar values are milliseconds times 100. Example: 6,500,000 becomes 6,500,
                    // then 65 seconds, which shows as 01:05.
                    int value = minValue.intValue() / 1000 / 100;

                    musicStartView.setText(String.format("%02d:%02d", value % 3600 / 60, value % 60));
                }
            }
        });

        musicRangeSeekbar.setOnRangeSeekbarFinalValueListener(new FinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {
                int value = minValue.intValue() / 1000 / 100;
                musicStartView.setText(String.format("%02d:%02d", value % 3600 / 60, value % 60));
                // Dividing by 100 gives milliseconds, so 6,500,000 stores 65,000. ACTION_DOWN
                // already ran stopVideo, so startVideo alone is enough to restart playback from
                // this seek.
                recordModel.editMusic.musicSeek = minValue.intValue() / 100;
                recordModel.previewAudioSeek = recordModel.editMusic.musicSeek;
                startVideo();
                LogHelper.writeLog("RecordPreviewFragment", "finalValue: " + recordModel.editMusic.musicSeek);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The banner dialog may have started an activity, so its result is passed on to the dialog
        // first.
        if (bannerDialog != null)
            bannerDialog.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        LogHelper.writeLogInfo("RecordPreviewFragment", "onResume");

        // Closes an open music or volume panel without a restart of its own, then restarts
        // playback once below. Coming back to the screen always starts the preview again.
        if (recordModel != null) {
            if (musicSelectLayout.getVisibility() == View.VISIBLE) {
                if (previewPlayer != null)
                    previewPlayer.stop();
                musicSelectLayout.setVisibility(View.INVISIBLE);
                setControlsVisible(true);
            }

            if (audioVolumeLayout.getVisibility() == View.VISIBLE) {
                if (previewPlayer != null)
                    previewPlayer.stop();
                audioVolumeLayout.setVisibility(View.INVISIBLE);
                setControlsVisible(true);
            }

            stopVideo();
            startVideo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LogHelper.writeLogInfo("RecordPreviewFragment", "onPause");

        stopVideo();

        // The typed title is copied into the model so startVideo can restore it after the view
        // returns.
        if (recordModel != null)
            recordModel.title = titleEditText.getText().toString();
    }

    @Override
    public void onDestroy() {
        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer.release();
            previewPlayer = null;
        }
        if (filterProcessor != null)
            filterProcessor.release();
        // Recycles every thumbnail, including filterThumb at index 0, after releasing the music
        // player and the renderer.
        if (filterBitmaps != null && !filterBitmaps.isEmpty()) {
            for (Bitmap bitmap : filterBitmaps) {
                bitmap.recycle();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Any click other than etHashtag drops the title's focus and hides the keyboard before the
        // action runs.
        if (v.getId() != R.id.etHashtag && titleEditText.isFocused())
            hideKeyboard();

        switch (v.getId()) {
            case R.id.ibAudioVolume:
                // Seek bars hold volume times 10, so a volume of 0.7 shows as 7. A bar is disabled
                // when its source path is blank.
                if (StringUtils.IsNullOrWhiteSpace(recordModel.audioPath))
                    audioVolumeSeekBar.setEnabled(false);
                else {
                    musicVolumeSeekBar.setEnabled(true);
                    audioVolumeSeekBar.setProgress((int) (recordModel.audioVolume * 10));
                }
                if (StringUtils.IsNullOrWhiteSpace(recordModel.editMusic.music_path))
                    musicVolumeSeekBar.setEnabled(false);
                else {
                    musicVolumeSeekBar.setEnabled(true);
                    musicVolumeSeekBar.setProgress((int) (recordModel.previewAudioVolume * 10));
                }
                // Playback restarts so that moving the sliders changes the volume of fresh players
                // through onProgressChanged.
                stopVideo();
                startVideo();
                setControlsVisible(false);
                audioVolumeLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.ibAudioVolumeConfirm:
                audioVolumeLayout.setVisibility(View.INVISIBLE);
                // Progress 7 becomes 0.7. The restart below rebuilds both players at these
                // volumes.
                recordModel.audioVolume = audioVolumeSeekBar.getProgress() / 10.0f;
                recordModel.previewAudioVolume = musicVolumeSeekBar.getProgress() / 10.0f;
                setControlsVisible(true);
                stopVideo();
                startVideo();
                break;
            case R.id.btnUpload:
                boolean isCheckBanner = false;
                // Only the first banner of type "99" for which agreeBanner returns true is shown,
                // and upload starts when that dialog is dismissed. If no banner matches, upload
                // starts at once.
                for (Banner banner : BannerStore.getBanners()) {
                    if (banner.type.equals("99") && ConfigHelper.agreeBanner(getContext(), banner.banner_id)) {
                        bannerDialog = new BannerPopupDialog();
                        bannerDialog.setBanner(banner);
                        bannerDialog.setAgree();
                        bannerDialog.show(getChildFragmentManager(), null);
                        bannerDialog.setListener(new DismissListener() {
                            @Override
                            public void onDismiss() {
                                startUpload();
                            }
                        });
                        isCheckBanner = true;
                        break;
                    }
                }
                if (!isCheckBanner) {
                    startUpload();
                }
                break;
            case R.id.ibEdit:
                stopVideo();
                // The title is stored before the copy is made, since the copy returns in its place.
                recordModel.title = titleEditText.getText().toString();
                Gson gson = StringUtils.CreateGsonBuilder();
                String record = gson.toJson(recordModel);

                Intent intent = new Intent(getContext(), RecordEditActivity.class);
                intent.putExtra("RecordModel", record);
                getActivity().startActivityForResult(intent, ActivityType.RecordEdit.getValue());
                break;
            case R.id.ibFilter:
                setControlsVisible(false);
                filterSelectLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.ibFilterConfirm:
                filterSelectLayout.setVisibility(View.INVISIBLE);
                setControlsVisible(true);
                break;
            case R.id.ibMusic:
                if (!StringUtils.IsNullOrWhiteSpace(recordModel.editMusic.music_path)) {
                    // Range bar values are the model's millisecond values times 100. The maximum
                    // is the track length, the gap is the video length, and the window starts at
                    // musicSeek and ends one unit before musicSeek plus the video length.
                    musicRangeSeekbar.setMaxValue(recordModel.editMusic.musicTotalSec * 100l);
                    musicRangeSeekbar.setFixGap(recordModel.videoSecond * 100f);
                    musicRangeSeekbar.setMinStartValue(recordModel.editMusic.musicSeek * 100l);
                    musicRangeSeekbar.setMaxStartValue((recordModel.editMusic.musicSeek + recordModel.videoSecond - 1) * 100f);
                    musicRangeSeekbar.apply();

                    // musicTotalSec holds milliseconds, because setMusic divides the microsecond
                    // duration by 1000. Example: 185,000 becomes 185 seconds, shown as 03:05.
                    int value = (int) (recordModel.editMusic.musicTotalSec / 1000);
                    musicEndView.setText(String.format("%02d:%02d", value % 3600 / 60, value % 60));

                    // preview audio path set music edit path
                    recordModel.previewAudioPath = recordModel.editMusic.music_path;
                    recordModel.previewAudioSeek = recordModel.editMusic.musicSeek;

                    stopVideo();
                    startVideo();
                    setControlsVisible(false);
                    musicSelectLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ibMusicConfirm:
                if (previewPlayer != null)
                    previewPlayer.stop();
                musicSelectLayout.setVisibility(View.INVISIBLE);
                setControlsVisible(true);

                stopVideo();
                startVideo();
                break;
            case R.id.ivMusic:
                // Opens the recording-ready screen in music selection mode. The result goes to the
                // host activity, since that activity starts it.
                intent = new Intent(getActivity(), RecordReadyActivity.class);
                intent.putExtra("select_music", true);
                getActivity().startActivityForResult(intent, ActivityType.RecordReady.getValue());
                break;
            case R.id.ibSticker:
                stickerSheet.show(getActivity().getSupportFragmentManager(), R.id.bottomsheet);
                break;
            case R.id.ibText:
                textSheet.show(getActivity().getSupportFragmentManager(), null);
                break;
            case R.id.ivClose:
                // Unuploaded temporary files are removed and the title saved before the back event
                // leaves the screen.
                cleanupTempFiles();
                onBackEvent();
                break;
            case R.id.tvFriend:
                if (previewListener != null) {
                    addMode = VendorSearchActivity.AddMode.BUTTON;
                    previewListener.getCustomer();
                }
                break;
            case R.id.tvAddLink:
                // Removing the link clears both card fields and swaps the two link views. addLink
                // performs the reverse swap.
                recordModel.cardUrl = "";
                recordModel.cardTooltip = "";
                addLinkView.setVisibility(View.INVISIBLE);
                linkView.setVisibility(View.VISIBLE);
                break;
            case R.id.tvLink:
                if (previewListener != null)
                    previewListener.getLink();
                break;
            case R.id.tvHashTag:
                // While one hash tag is set, a limit message is shown instead of opening the
                // picker.
                if (recordModel.hashTags.size() == 1) {
                    Toast.makeText(getContext(), R.string.fragment_record_preview_crew_limit, Toast.LENGTH_SHORT).show();
                } else {
                    if (previewListener != null)
                        previewListener.getHashTag();
                }
                break;
            case R.id.tvTag1:
                if (!recordModel.hashTags.isEmpty()) {
                    // Each tag view removes the tag at its own index. updateHashTagViews fills
                    // views 1 to 3 from indexes 0 to 2.
                    recordModel.hashTags.remove(0);
                    updateHashTagViews();
                }
                break;
            case R.id.tvTag2:
                if (!recordModel.hashTags.isEmpty()) {
                    recordModel.hashTags.remove(1);
                    updateHashTagViews();
                }
                break;
            case R.id.tvTag3:
                if (!recordModel.hashTags.isEmpty()) {
                    recordModel.hashTags.remove(2);
                    updateHashTagViews();
                }
                break;
            case R.id.btnSave:
                // The dialog is dismissed at the end of transcodeAndSave. The whole export runs
                // off the UI thread because it decodes and re-encodes every frame.
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);
                Thread saveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        exportVideo();
                    }
                });
                saveThread.start();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Moving a slider changes the live player's volume at once: progress 5 plays at 0.5. The
        // model is updated only when the confirm button is pressed.
        if (audioVolumeSeekBar == seekBar && audioPlayer != null) {
            audioPlayer.setVolume(progress / 10.0f, progress / 10.0f);
        }
        if (musicVolumeSeekBar == seekBar && previewPlayer != null) {
            previewPlayer.setVolume(progress / 10.0f, progress / 10.0f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCreateFragment() {
        // The sticker and text sheets call this when they open, hiding the controls and
        // deactivating the drawing layer until onDestroyFragment restores both.
        setControlsVisible(false);
        drawingLayout.setActivated(false);
    }

    @Override
    public void onDestroyFragment() {
        setControlsVisible(true);
        drawingLayout.setActivated(true);
    }

    @Override
    public void onProduce(View view) {
        // The sheets hand over the finished sticker or text view here to be added to the drawing
        // layer. A null view is ignored.
        if (view != null)
            drawingLayout.addContent(view);
    }

    private void setControlsVisible(boolean willShow) {
        // GONE rather than INVISIBLE, so the hidden groups also give up their layout space.
        final int state = willShow ? View.VISIBLE : View.GONE;

        topGroup.setVisibility(state);
        bottomGroup.setVisibility(state);
        rightGroup.setVisibility(state);
    }

    public void setRecordModel(RecordModel recordModel) {
        this.recordModel = recordModel;

        // Reads editMusic right away, so both the model and its editMusic must be non-null when
        // set.
        LogHelper.writeLogWarn("RecordPreviewFragment", "musicPath " + this.recordModel.editMusic.music_path);
        LogHelper.writeLogWarn("RecordPreviewFragment", "audioPath " + this.recordModel.audioPath);
        LogHelper.writeLogWarn("RecordPreviewFragment", "previewAudioPath " + this.recordModel.previewAudioPath);
    }

    public RecordModel getRecordModel() {
        return recordModel;
    }

    public void addHashTag(HashTag hashTag) {
        // A tag whose name matches an existing one is rejected with a message. The tag views are
        // not refreshed here; updateHashTagViews runs from startVideo and the tag click handlers.
        for (HashTag ht : recordModel.hashTags) {
            if (ht.name.equals(hashTag.name)) {
                Toast.makeText(getContext(), R.string.fragment_record_preview_already_crew, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        recordModel.hashTags.add(hashTag);
    }

    public void addVendor(CustomerTag customerTag) {
        // A customer already tagged by customer_id is rejected. Otherwise the tag is added and the
        // title is rebuilt from the current text, the customer's first name and addMode. The new
        // title appears in the field when startVideo next restores it.
        for (CustomerTag ct : recordModel.customerTag) {
            if (ct.customer_id.equals(customerTag.customer_id)) {
                Toast.makeText(getContext(), R.string.fragment_record_preview_already_customer, Toast.LENGTH_SHORT).show();

                return;
            }
        }
        recordModel.customerTag.add(customerTag);
        String title = titleEditText.getText().toString();
        String vendorName = customerTag.getFirstname();
        recordModel.title = VendorSearchActivity.makeAtTagText(title, vendorName, addMode);
    }

    public void setMusic(Download download) {
        LogHelper.writeLogDebug("RecordPreviewFragment", "setMusic");
        // The music button is disabled when there is no download or its file is missing on disk.
        if (download == null) {
            musicButton.setEnabled(false);
        } else {
            File musicFile = new File(download.music_path);
            if (!musicFile.exists()) {
                musicButton.setEnabled(false);
            } else {
                // Only a different download replaces editMusic and resets the preview path and
                // seek. Choosing the same music again keeps the chosen start point.
                if (!download.download_id.equals(recordModel.editMusic.download_id)) {
                    // music trim setting
                    recordModel.editMusic = download.copy();
                    recordModel.previewAudioPath = recordModel.editMusic.music_path;
                    recordModel.previewAudioSeek = recordModel.editMusic.musicSeek;
                }

                try {
                    MediaExtractor mExtractor = new MediaExtractor();
                    mExtractor.setDataSource(recordModel.editMusic.music_path);
                    MediaFormat mFormat = mExtractor.getTrackFormat(0);
                    // The duration key is in microseconds, so dividing by 1000 gives milliseconds.
                    // Example: 185,000,000 becomes 185,000.
                    recordModel.editMusic.musicTotalSec = mFormat.getLong(MediaFormat.KEY_DURATION) / 1000;

                    // Music shorter than the video only triggers a warning; it is still kept.
                    if (recordModel.editMusic.musicTotalSec < recordModel.videoSecond) {
                        Toast.makeText(getContext(), R.string.fragment_record_preview_admin_video_length, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    LogHelper.showTest(getActivity(), ex.getMessage());
                    LogHelper.writeLogError("RecordPreviewFragment", ex.getMessage());
                    ex.printStackTrace();
                    musicButton.setEnabled(false);
                    // Clearing the path makes startVideo disable the music button and keeps
                    // ibMusic from opening the range panel.
                    recordModel.editMusic.music_path = "";
                }
            }
        }
    }

    public void addLink(String url, String tooltip) {
        // Swaps the link views so the remove-link view appears. tvAddLink undoes this.
        if (recordModel != null) {
            recordModel.cardUrl = url;
            recordModel.cardTooltip = tooltip;
            addLinkView.setVisibility(View.VISIBLE);
            linkView.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("SetTextI18n")
    public void startVideo() {
        // The spinner is set only in onCreateView, so this guard skips playback until the view
        // exists.
        if (loadingSpinner != null) {
            LogHelper.writeLog("RecordPreviewFragment", "startVideo video url: " + recordModel.videoPath);

            // Releasing both players makes playPreview build new ones with the current paths,
            // seeks and volumes.
            if (previewPlayer != null) {
                previewPlayer.stop();
                previewPlayer.release();
                previewPlayer = null;
            }

            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.release();
                audioPlayer = null;
            }

            musicButton.setEnabled(!StringUtils.IsNullOrWhiteSpace(recordModel.editMusic.music_path));

            // Online music with a name replaces the original sound label and loads the cover image
            // into the 35 dp disc.
            if (!recordModel.editMusic.is_local && !StringUtils.IsNullOrWhiteSpace(recordModel.editMusic.name)) {
                musicNameView.setText(recordModel.editMusic.title + " - " + recordModel.editMusic.name);
                musicNameView.setSelected(true);
                ImageLoader.setWebImage(musicImage, recordModel.editMusic.image, StringUtils.DpToPixel(getContext(), 35), StringUtils.DpToPixel(getContext(), 35));
            }

            if (!StringUtils.IsNullOrWhiteSpace(recordModel.title))
                titleEditText.setText(recordModel.title);

            playing.set(true);

            // At most one playback thread runs. If one is already running, only the players and
            // labels are reset.
            if (videoThread == null) {
                videoThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        playPreview();
                    }
                });

                videoThread.start();
            }

            updateHashTagViews();
        }
    }

    public void stopVideo() {
        // The interrupt wakes the thread if it is sleeping between frames. The loop also ends when
        // it next reads playing as false.
        if (videoThread != null)
            videoThread.interrupt();
        videoThread = null;

        playing.set(false);

        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer.release();
            previewPlayer = null;
        }

        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Plays the clip on the video thread. Each decoded frame is rendered with the effect stored in
     * its FrameInfo, at the recorded pacing, and the clip loops together with the two audio
     * players.
     */
    private void playPreview() {

        OpenCVFrameConverter.ToIplImage toIplImage = new OpenCVFrameConverter.ToIplImage();
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(recordModel.videoPath);

        int frameIndex = 0;

        // Players are created only when startVideo or stopVideo has released them. A failure to
        // open a source is printed, and the clip then plays without it.
        if (previewPlayer == null && !StringUtils.IsNullOrWhiteSpace(recordModel.previewAudioPath)) {
            LogHelper.writeLog("RecordPreviewFragment", "playPreviewAudio audio url: " + recordModel.previewAudioPath);
            LogHelper.writeLog("RecordPreviewFragment", "playPreviewAudio audio seek: " + recordModel.previewAudioSeek);

            try {
                //Create a new Media Player
                previewPlayer = new MediaPlayer();

                previewPlayer.setDataSource(recordModel.previewAudioPath);
                previewPlayer.prepare();
                // previewAudioSeek is in milliseconds, so playback starts at the chosen point in
                // the music.
                previewPlayer.seekTo((int)recordModel.previewAudioSeek);
                previewPlayer.setVolume(recordModel.previewAudioVolume, recordModel.previewAudioVolume);
                previewPlayer.start();
            } catch(Exception e) {

                e.printStackTrace();
            }
        }

        if (audioPlayer == null && !StringUtils.IsNullOrWhiteSpace(recordModel.audioPath)) {
            LogHelper.writeLog("RecordPreviewFragment", "audio audio url: " + recordModel.audioPath);

            try {
                //Create a new Media Player
                audioPlayer = new MediaPlayer();

                audioPlayer.setDataSource(recordModel.audioPath);
                audioPlayer.prepare();
                audioPlayer.seekTo(0);
                audioPlayer.setVolume(recordModel.audioVolume, recordModel.audioVolume);
                audioPlayer.start();
            } catch(Exception e) {

                e.printStackTrace();
            }
        }

        try {
            LogHelper.writeLogInfo("RecordPreviewFragment", "playPreviewAudio " + playing.get());

            grabber.start();
            while (playing.get()) {
                long starttime = System.currentTimeMillis();

                Frame frame = grabber.grabFrame();

                // Frame N is drawn with FrameInfo N's effect on top of the base filter. The loop
                // stops on a null frame, or when the index equals the FrameInfo count, which
                // happens at once with an empty list.
                if (frame != null && recordModel.getFrameInfoSize() != frameIndex) {
                    IplImage image = toIplImage.convert(frame);

                    RecordModel.FrameInfo frameInfo = recordModel.getFrameInfo(frameIndex);
                    switch (frameInfo.filter) {
                        case normal:
                            Bitmap bitmap = filterProcessor.IplImageToBitmap(image);
                            filterProcessor.drawingBitmapNormalFilter(gpuImage, bitmap, recordModel.baseSelectFilter, false);
                            break;
                        case glitch:
                            bitmap = filterProcessor.IplImageToBitmap(image);
                            filterProcessor.drawingBitmapGlitchFilter(gpuImage, bitmap, recordModel.baseSelectFilter, frameInfo.scale, false);
                            break;
                        case glitchShake:
                            bitmap = filterProcessor.IplImageToBitmap(image);
                            filterProcessor.drawingBitmapGlitchShakeFilter(gpuImage, bitmap, recordModel.baseSelectFilter, false);
                            break;
                        case soul:
                            bitmap = filterProcessor.IplImageToBitmap(image);
                            filterProcessor.drawingBitmapSoulFilter(gpuImage, bitmap, recordModel.baseSelectFilter, frameInfo.scale, false);
                            break;
                        case shake:
                            bitmap = filterProcessor.IplImageToBitmap(image);
                            filterProcessor.drawingBitmapShakeFilter(gpuImage, bitmap, recordModel.baseSelectFilter, false);
                            break;
                    }

                    frameIndex++;

                    if (recordModel.getFrameInfoSize() > frameIndex) {
                        // wait until the next frame is due, minus the time spent rendering
                        long time = System.currentTimeMillis() - starttime;
                        long prevFrame = 0;

                        if (frameIndex > 0) {
                            prevFrame = recordModel.getFrameInfo(frameIndex - 1).timeStamp;
                        }

                        frameInfo = recordModel.getFrameInfo(frameIndex);
                        // FrameInfo timestamps are divided by 1000 to compare with milliseconds.
                        // Example: timestamps 0 and 33,333 give a 33 ms gap; if drawing took 10
                        // ms, the thread sleeps 23 ms.
                        long frame_delay = (frameInfo.timeStamp - prevFrame) / 1000;
                        if (frame_delay > time) {
                            Thread.sleep(frame_delay - time);
                        }
                    } else {
                        // After the last frame, the grabber rewinds to zero and both players
                        // restart from their seek points, so music and voice line up with frame 0
                        // on every loop.
                        if (playing.get()) {
                            MediaPlayer musicPlayer = previewPlayer;
                            MediaPlayer voicePlayer = audioPlayer;
                            try {
                                if (musicPlayer != null) {
                                    musicPlayer.seekTo((int)recordModel.previewAudioSeek);
                                    musicPlayer.start();
                                }
                                if (voicePlayer != null) {
                                    voicePlayer.seekTo(0);
                                    voicePlayer.start();
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }

                            frameIndex = 0;
                            grabber.setTimestamp(0);
                        }
                    }
                } else {
                    break;
                }
            }

            grabber.stop();
            grabber.release();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setPreviewListener(PreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the text sheet, then the music panel, then the volume panel, then the
        // filter panel. Otherwise it cleans up temp files and returns false so the host handles
        // back.
        boolean isConsumed = false;

        if (textSheet != null && textSheet.isActivated()) {
            textSheet.dismiss(getActivity().getSupportFragmentManager());

            isConsumed = true;
        } else if (musicSelectLayout.getVisibility() == View.VISIBLE) {
            if (previewPlayer != null)
                previewPlayer.stop();
            musicSelectLayout.setVisibility(View.INVISIBLE);
            setControlsVisible(true);
            startVideo();

            isConsumed = true;
        } else if (audioVolumeLayout.getVisibility() == View.VISIBLE) {
            if (previewPlayer != null)
                previewPlayer.stop();
            audioVolumeLayout.setVisibility(View.INVISIBLE);
            setControlsVisible(true);
            startVideo();

            isConsumed = true;
        } else if (filterSelectLayout.getVisibility() == View.VISIBLE) {
            if (previewPlayer != null)
                previewPlayer.stop();
            filterSelectLayout.setVisibility(View.INVISIBLE);
            setControlsVisible(true);

            isConsumed = true;
        } else {
            cleanupTempFiles();
        }

        return isConsumed;
    }

    private void updateHashTagViews() {
        // All three views are hidden first. Then up to three tags fill them in order, and tags
        // past the third are not shown.
        tagView1.setVisibility(View.GONE);
        tagView2.setVisibility(View.GONE);
        tagView3.setVisibility(View.GONE);

        if (!recordModel.hashTags.isEmpty()) {
            TextView tag = null;

            for (int i = 0; i < recordModel.hashTags.size(); i++) {
                switch (i) {
                    case 0: tag = tagView1; break;
                    case 1: tag = tagView2; break;
                    case 2: tag = tagView3; break;
                    default: tag = null; break;
                }

                if (tag != null) {
                    tag.setText(recordModel.hashTags.get(i).name);
                    tag.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void hideKeyboard() {
        if (titleEditText != null) {
            titleEditText.clearFocus();

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
        }
    }

    private void cleanupTempFiles() {
        if (recordModel != null) {
            // The title is saved and the music choice cleared every time. The video and audio
            // files are deleted, and volumes reset to 1, only while recordModel.upload is false;
            // startUpload sets it true before handing the model to the upload service.
            recordModel.title = titleEditText.getText().toString();
            recordModel.editMusic.clear();

            if (!recordModel.upload && !StringUtils.IsNullOrWhiteSpace(recordModel.videoPath)) {
                File file = new File(recordModel.videoPath);
                file.delete();

                recordModel.videoPath = "";
            }
            if (!recordModel.upload && !StringUtils.IsNullOrWhiteSpace(recordModel.audioPath)) {
                File file = new File(recordModel.audioPath);
                file.delete();

                recordModel.audioPath = "";
            }
            if (!recordModel.upload) {
                recordModel.audioVolume = 1;
                recordModel.previewAudioVolume = 1;
            }
        }
    }

    private void applyFilter(int position) {
        // Position 0 shows the plain filter icon; other positions show their thumbnail.
        // playPreview reads baseSelectFilter for each frame, so the new filter appears on the next
        // frame drawn.
        if (filterLabel != null) {
            if (position == 0)
                filterButton.setImageResource(R.drawable.ic_record_edit_before_filter);
            else
                filterButton.setImageBitmap(filterBitmaps.get(position));

            recordModel.baseSelectFilter = position;
        }
    }

    private void exportVideo() {
        // Audio cropping and mixing start first and finish asynchronously while frames are
        // rendered below. muxVideo waits on audioReady before using the result.
        cropMusic();

        FilterRenderer filter = new FilterRenderer(getContext());
        FilterRenderer watermarkFilter = new FilterRenderer(getContext());
        String fileName = recordModel.getTempFile(".mp4");
        GPUImage gpuImage = new GPUImage(getContext());
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(recordModel.videoPath);
        try {
            grabber.start();

            LogHelper.writeLog("RecordPreviewFragment", "grabber.getVideoBitrate " + grabber.getVideoBitrate());
            LogHelper.writeLog("RecordPreviewFragment", "grabber.getFrameRate " + grabber.getFrameRate());
            LogHelper.writeLog("RecordPreviewFragment", "grabber.getAudioBitrate " + grabber.getAudioBitrate());
            LogHelper.writeLog("RecordPreviewFragment", "grabber.getSampleRate " + grabber.getSampleRate());
            LogHelper.writeLog("RecordPreviewFragment", "grabber.getAudioChannels " + grabber.getAudioChannels());
            LogHelper.writeLog("RecordPreviewFragment", "grabber.getLengthInFrames " + grabber.getLengthInFrames());
            LogHelper.writeLog("RecordPreviewFragment", "grabber.getPixelFormat " + grabber.getPixelFormat());

            // The recorder copies the source's bitrate, frame rate and audio settings so the
            // output matches the original clip.
            FFmpegFrameRecorder recorder = RecordModel.initFrameRecorder(fileName, grabber.getImageHeight(), grabber.getImageWidth());
            recorder.setVideoBitrate(grabber.getVideoBitrate());
            recorder.setVideoCodec(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264);
            recorder.setFrameRate(grabber.getFrameRate());
            recorder.setAudioBitrate(grabber.getAudioBitrate());
            recorder.setSampleRate(grabber.getSampleRate());
            recorder.setAudioChannels(grabber.getAudioChannels());
            recorder.setAudioCodec(86018);
            recorder.start();

            OpenCVFrameConverter.ToIplImage toIplImage = new OpenCVFrameConverter.ToIplImage();
            final Frame videoFrame = new Frame(grabber.getImageWidth(), grabber.getImageHeight(), Frame.DEPTH_UBYTE, 4);
            Bitmap drawingBitmap = null;

            // The drawing layer is rendered once at 486x864 (1080 * 9/20 by 1920 * 9/20) and
            // reused for every frame.
            if (drawingLayout.isDrawing())
                drawingBitmap = drawingLayout.getBitmap(1080 * 9/20, 1920 * 9/20);

            int frameIndex = 0;

            while (true) {
                Frame frame = grabber.grabFrame();

                if (frame != null && recordModel.getFrameInfoSize() != frameIndex) {
                    RecordModel.FrameInfo frameInfo = recordModel.getFrameInfo(frameIndex);

                    LogHelper.writeLog("RecordPreviewFragment", Thread.currentThread().getId() + " preview [" + recordModel.getFrameInfoSize() + "]" + frameIndex + " " + frameInfo.filter + " " + frameInfo.scale);

                    // Moves the recorder clock forward to the frame's recorded timestamp and never
                    // backward, so frames keep their original spacing.
                    long recorderStamp = recorder.getTimestamp();
                    float timestamp = frameInfo.timeStamp;

                    if (timestamp > recorderStamp) {
                        recorder.setTimestamp((long) timestamp);
                    }

                    IplImage image = toIplImage.convert(frame);
                    Bitmap renderBitmap = null;
                    Bitmap filterBitmap = null;
                    Bitmap watermark = null;
                    Bitmap watermarked = null;
                    Bitmap origin = null;

                    int watermarkResId = R.drawable.watermark1_7;
                    Bitmap tmpBitmap = BitmapFactory.decodeResource(getResources(), watermarkResId);
                    if (image != null) {
                        renderBitmap = filter.IplImageToBitmap(image);
                        // The watermark is sized for an 864 pixel tall reference. Example: on a
                        // 1920 pixel tall frame, scale is 0.45, so the mark is 200 by 260 pixels.
                        float scale = 864f / renderBitmap.getHeight();
                        watermark = Bitmap.createScaledBitmap(tmpBitmap, (int)(90/scale), (int)(117/scale), true);
                        watermarked = watermarkFilter.drawingBitmapNormalFilter(gpuImage, watermark, true);

                        if (renderBitmap != null) {
                            switch (frameInfo.filter) {
                                case normal:
                                    filterBitmap = filter.drawingBitmapNormalFilter(gpuImage, renderBitmap, recordModel.baseSelectFilter, true);
                                    break;
                                case glitch:
                                    filterBitmap = filter.drawingBitmapGlitchFilter(gpuImage, renderBitmap, recordModel.baseSelectFilter, true);
                                    break;
                                case glitchShake:
                                    filterBitmap = filter.drawingBitmapGlitchShakeFilter(gpuImage, renderBitmap, recordModel.baseSelectFilter, true);
                                    break;
                                case soul:
                                    filterBitmap = filter.drawingBitmapSoulFilter(gpuImage, renderBitmap, recordModel.baseSelectFilter, true);
                                    break;
                                case shake:
                                    filterBitmap = filter.drawingBitmapShakeFilter(gpuImage, renderBitmap, recordModel.baseSelectFilter, true);
                                    break;
                            }
                        }
                    }

                    // A frame is recorded only when a filter produced a bitmap. With a drawing,
                    // the filtered frame is first overlaid with it, then watermarked.
                    if (filterBitmap != null) {
                        if (drawingBitmap == null) {
                            origin = filter.watermark(getContext(), filterBitmap, watermarked);
                            // videoFrame is one reused 4-channel buffer, so its position is reset
                            // to 0 before each copy.
                            origin.copyPixelsToBuffer(videoFrame.image[0].position(0));
                        } else {
                            Bitmap overlay = filter.overlay(filterBitmap, drawingBitmap);
                            origin = filter.watermark(getContext(), overlay, watermarked);
                            origin.copyPixelsToBuffer(videoFrame.image[0].position(0));
                            overlay.recycle();
                        }

                        recorder.record(videoFrame);
                    }

                    if (renderBitmap != null)
                        renderBitmap.recycle();
                    if (filterBitmap != null)
                        filterBitmap.recycle();
                    if (watermark != null)
                        watermark.recycle();
                    if (origin != null)
                        origin.recycle();

                    // The watermark resource is decoded and recycled once per frame.
                    tmpBitmap.recycle();

                    frameIndex++;
                } else {
                    break;
                }
            }

            if (drawingBitmap != null)
                drawingBitmap.recycle();

            grabber.stop();
            grabber.release();
            recorder.stop();
            recorder.release();

        } catch (FrameGrabber.Exception | FrameRecorder.Exception exception) {
            LogHelper.writeLog("RecordPreviewFragment", exception.getMessage());
            exception.printStackTrace();
        }

        // false keeps the rendered temporary file.
        muxVideo(fileName, false);
    }

    private void cropMusic() {
        // With no music, the mix step runs with only the recorded voice.
        if (StringUtils.IsNullOrWhiteSpace(recordModel.previewAudioPath)) {
            mixPreviewAudio("");
        } else {
            final String cropPreviewAudioPath = recordModel.getTempFile(RecordModel.Directory.temp, recordModel.editMusic.getExtension());
            // Seek and video length are in milliseconds. Example: seek 65,500 and length 15,000
            // give s = 65.5 and e = 80.5, so the crop runs from 01:05.500 to 01:20.500.
            float s = recordModel.previewAudioSeek / 1000f;
            float e = (recordModel.previewAudioSeek + recordModel.videoSecond)/ 1000f;

            long s_msec = (long) ((s - (int)s) * 1000);
            long e_msec = (long) ((e - (int)e) * 1000);
            LogHelper.writeLogInfo("RecordPreviewFragment", "s " + s + ", e " + e + ", last " + e_msec);
            String start = String.format("%02d:%02d.%03d", (long) (s%3600 / 60), (long) (s%60), s_msec);
            String end = String.format("%02d:%02d.%03d", (long) (e%3600 / 60), (long) (e%60), e_msec);
            final File input = new File(recordModel.editMusic.music_path);
            File output = new File(cropPreviewAudioPath);

            AudioEditor.with(getContext())
                    .setCallback(new AudioFileCallback() {
                        @Override
                        public void onSuccess(File convertedFile) {
                            // Cropped mp3 music is converted to AAC before mixing. Other formats
                            // are passed on as cropped. Any failure continues the mix without the
                            // music.
                            if (recordModel.editMusic.getExtension().equals(".mp3")) {
                                AudioEditor.with(getContext())
                                        .setCallback(new AudioFileCallback() {
                                            @Override
                                            public void onSuccess(File convertedFile) {
                                                mixPreviewAudio(convertedFile.getPath());
                                            }

                                            @Override
                                            public void onFailure(Exception error) {
                                                LogHelper.writeLogError("RecordPreviewFragment", "onFailure " + error.getMessage());
                                                mixPreviewAudio("");
                                            }
                                        }).convert(convertedFile, AudioFormat.AAC, true);
                            } else {
                                mixPreviewAudio(convertedFile.getPath());
                            }
                        }

                        @Override
                        public void onFailure(Exception error) {
                            LogHelper.writeLogError("RecordPreviewFragment", "onFailure " + error.getMessage());
                            mixPreviewAudio("");
                        }
                    })
                    .crop(start, end, input, output);
        }
    }

    private void mixPreviewAudio(final String cropPreviewAudioPath) {
        // Volumes are read now, so changes made while the editor works do not affect this mix.
        final float audio_volume = recordModel.audioVolume;
        final float preview_volume = recordModel.previewAudioVolume;

        // With neither voice nor music there is nothing to mix: the flag is set and mixedAudioPath
        // keeps its value.
        if (StringUtils.IsNullOrWhiteSpace(recordModel.audioPath) && StringUtils.IsNullOrWhiteSpace(cropPreviewAudioPath)) {
            audioReady.set(true);
        } else {
            File input1 = new File(recordModel.audioPath);
            File input2 = new File(cropPreviewAudioPath);

            // When only one input exists on disk, it becomes the mixed audio unchanged. When both
            // exist, they are overlaid at their own volumes into a new AAC file.
            if (!input1.exists()) {
                mixedAudioPath = cropPreviewAudioPath;
                audioReady.set(true);
            } else if (!input2.exists()) {
                mixedAudioPath = recordModel.audioPath;
                audioReady.set(true);
            } else {
                String mixPreviewAudioPath = recordModel.getTempFile(RecordModel.Directory.temp, ".aac");
                File recordAudio = new File(mixPreviewAudioPath);

                AudioEditor.with(getContext())
                        .setCallback(new AudioFileCallback() {
                            @Override
                            public void onSuccess(File convertedFile) {
                                // The cropped music is deleted once mixed. On failure,
                                // mixedAudioPath is left as it was, but the flag is still set so
                                // muxVideo does not wait forever.
                                new File(cropPreviewAudioPath).delete();
                                mixedAudioPath = convertedFile.getPath();
                                audioReady.set(true);
                            }

                            @Override
                            public void onFailure(Exception error) {
                                LogHelper.writeLogError("RecordPreviewFragment", "onFailure " + error.getMessage());
                                new File(cropPreviewAudioPath).delete();
                                audioReady.set(true);
                            }
                        })
                        .overlay(input1, audio_volume, input2, preview_volume, recordAudio);
            }
        }
    }

    private void muxVideo(final String tempPath, final boolean temp) {

        // Polls every half second until the audio callbacks set audioReady.
        while (!audioReady.get()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        final String fileName = recordModel.getTempFile(RecordModel.Directory.cache, ".mp4");

        List<Track> videoTracks = new LinkedList<>();
        List<Track> audioTracks = new LinkedList<>();

        try {
            Movie video = MovieCreator.build(tempPath);

            for (Track track : video.getTracks()) {
                // Only the video tracks of the rendered file are kept. Its own audio is replaced
                // by the mixed track below.
                if (track.getHandler().equals("vide")) {
                    videoTracks.add(track);
                }
            }

            if (!StringUtils.IsNullOrWhiteSpace(mixedAudioPath)) {
                AACTrackImpl audioSourceTrack = new AACTrackImpl(new FileDataSourceImpl(mixedAudioPath));
                // Milliseconds per audio sample, from the track timescale and the first sample's
                // duration. Example: 1000 / 44100 * 1024 is about 23.2, truncated to 23, so a
                // 15,000 ms clip keeps 652 samples, capped at the track's sample count.
                long musicFramePerSec = (long) (1000.0 / audioSourceTrack.getTrackMetaData().getTimescale() * audioSourceTrack.getSampleDurations()[0]);
                long start = 0;
                long end = (long) (recordModel.videoSecond / musicFramePerSec);

                if (end > audioSourceTrack.getSamples().size())
                    end = audioSourceTrack.getSamples().size();

                CroppedTrack trimmedTrack = new CroppedTrack(audioSourceTrack, start, end);
                audioTracks.add(trimmedTrack);

                LogHelper.writeLog("RecordPreviewFragment", "start: " + start + ", end: " + end + ", audioTrack " + trimmedTrack.getSamples().size());
            }

            Movie dstVideo = new Movie();
            dstVideo.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));

            // The audio track is added only when a mixed file was found.
            if (!audioTracks.isEmpty())
                dstVideo.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));

            Container out = new DefaultMp4Builder().build(dstVideo);

            FileOutputStream fos = null;
            fos = new FileOutputStream(new File(fileName));
            FileChannel fc = fos.getChannel();
            // The finished MP4 is written to a cache file that transcodeAndSave then turns into
            // the saved copy.
            out.writeContainer(fc);

            fc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (temp) {
            new File(tempPath).delete();
        }

        String finalName = FileHelper.getInstance().createFileName();
        transcodeAndSave(fileName, finalName);
    }

    private void transcodeAndSave(final String orgPath, final String savePath) {
        // In debug builds the file is re-encoded to H.264 high profile with FFmpeg. Otherwise it
        // is copied unchanged.
        if (LogHelper.DEBUG()) {
            FFmpeg fFmpeg = FFmpeg.getInstance(getContext());
            try {
                fFmpeg.loadBinary(new com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public void onFinish() {

                    }
                });
            } catch (FFmpegNotSupportedException e) {
                // Handle if FFmpeg is not supported by device
                e.printStackTrace();
            }

            // Waits for any FFmpeg command already running before starting this one.
            while (fFmpeg.isFFmpegCommandRunning()) {
                LogHelper.writeLog("RecordPreviewFragment", "isFFmpegCommandRunning " + fFmpeg.isFFmpegCommandRunning());

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            String cmd = "-i " + orgPath + " -c:v libx264 -profile:v high -level:v 3.2 -c:a copy -preset veryfast -threads 0 " + savePath;
            LogHelper.writeLog("RecordPreviewFragment", cmd);
            // The command is split on spaces, so both paths must contain no spaces.
            String[] cmds = cmd.split(" ");
            try {
                fFmpeg.execute(cmds, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {

                    @Override
                    public void onStart() {
                        LogHelper.writeLog("RecordPreviewFragment", "onStart");
                    }

                    @Override
                    public void onProgress(String message) {
                    }

                    @Override
                    public void onSuccess(String message) {
                        LogHelper.writeLog("RecordPreviewFragment", "onSuccess " + message);
                    }

                    @Override
                    public void onFailure(String message) {
                        LogHelper.writeLog("RecordPreviewFragment", "onFailure " + message);

                        // If transcoding fails, any partial output is deleted and the muxed file
                        // is copied unchanged to the final name.
                        new File(savePath).delete();

                        FileHelper.getInstance().copy(orgPath, savePath, true);
                    }

                    @Override
                    public void onFinish() {
                        LogHelper.writeLog("RecordPreviewFragment", "onFinish");
                        // Runs after success or failure. It deletes the muxed file, tells the
                        // system about the new file, and closes the progress dialog.
                        new File(orgPath).delete();

                        FileHelper.getInstance().changeFileNotify(getActivity(), savePath);
                        progressDialog.dismiss();
                        String msg = String.format(getString(R.string.fragment_record_preview_save_video), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getName());
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // Handle if FFmpeg is already running
                e.printStackTrace();
            }
        } else {
            FileHelper.getInstance().copy(orgPath, savePath, true);
            FileHelper.getInstance().changeFileNotify(getActivity(), savePath);
            // This branch runs on the save thread, so dialog and toast work is posted to the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    String msg = String.format(getString(R.string.fragment_record_preview_save_video), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getName());
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    private void saveDrawingImage() {
        // Saves the drawing layer at 486x864 into the upload directory and stores the path on the
        // model for the upload.
        final String imagePath = recordModel.getTempFile(RecordModel.Directory.upload, ".png");
        drawingLayout.saveBitmap(imagePath, 1080 * 9/20, 1920 * 9/20);

        recordModel.imagePath = imagePath;
    }

    private void startUpload() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_Wait), true);
        // Playback stops before saving, and the drawing is saved on a worker thread before the UI
        // thread starts the service.
        stopVideo();

        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (drawingLayout.isDrawing())
                    saveDrawingImage();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Marking the model as uploaded keeps cleanupTempFiles from deleting the
                        // files the service will read.
                        recordModel.upload = true;

                        // With no category picked, an empty category id is sent.
                        if (selectedCategory == null) {
                            selectedCategory = new Category();
                            selectedCategory.category_id = "";
                        }

                        Login login = ConfigHelper.getLogin(getContext());

                        String vendorId = login.vendor_id;
                        Gson gson = StringUtils.CreateGsonBuilder();
                        String record = gson.toJson(recordModel);

                        Intent intent = new Intent(getContext(), RecordUploadService.class);
                        intent.putExtra("vendor_id", vendorId);
                        // The title text, including any '@' tags and hash tags typed into it, is
                        // sent under the hashtag key.
                        intent.putExtra("hashtag", titleEditText.getText().toString());
                        intent.putExtra("category_id", selectedCategory.category_id);
                        intent.putExtra("RecordModel", record);
                        getContext().startService(intent);

                        if (previewListener != null)
                            previewListener.upload();

                        Toast.makeText(getContext(), R.string.fragment_record_preview_upload, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        uploadThread.start();
    }

    private ArrayList<StickerAdapter.StickerItem> loadStickers() {
        // Looks up 15 stickers (sticker_01 to sticker_15) as type 0, then 165 emoticons
        // (emoticon_001 to emoticon_165) as type 1, for 180 items. List position 0 is the first
        // sticker, which the sticker click handler treats as text entry.
        ArrayList<StickerAdapter.StickerItem> resourceList = new ArrayList<>();

        for (int i = 0; i < 15; i++) {
            String resourceName = "sticker_" + String.format("%02d", i+1);
            int resourceId = this.getResources().getIdentifier(resourceName, "drawable", getActivity().getPackageName());

            resourceList.add(new StickerAdapter.StickerItem(resourceId, 0));
        }

        for (int i = 0; i < 165; i++) {
            String resourceName = "emoticon_" + String.format("%03d", i+1);
            int resourceId = this.getResources().getIdentifier(resourceName, "drawable", getActivity().getPackageName());

            resourceList.add(new StickerAdapter.StickerItem(resourceId, 1));
        }

        return resourceList;
    }
}
