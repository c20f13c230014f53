/*
 * Shows a share sheet for one product: link rows send its share URL as text or copy it to the
 * clipboard, and video rows download the product video, re-encode it with a logo drawn on each
 * video frame, cache the result per product and pass it to a chooser, one app package or public
 * storage. The owner also sees a delete row, and any viewer can report the product or block its
 * vendor through ApiClient. setData must run before the view is built, because onCreateView reads
 * product and customerId. A video share runs share, then an optional permission request, then
 * downloadVideo, watermarkVideo and shareVideoFile.
 */
package com.gartavio.core.dialog;

import android.Manifest;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.community.fragment.record.filter.FilterRenderer;
import com.gartavio.core.dialog.listener.ConfirmListenerAdapter;
import com.gartavio.core.enums.ActivityType;
import com.gartavio.core.helper.AnalyticsHelper;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.helper.FileHelper;
import com.gartavio.core.helper.LogHelper;
import com.gartavio.core.models.Product;
import com.gartavio.core.models.RecordModel;
import com.gartavio.core.models.Report;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.core.repository.ReportRepository;
import com.gartavio.lovely.R;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import gartavio.library.utility.CommonUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

import retrofit.client.Response;

public class ShareDialog extends DialogFragment implements View.OnClickListener {
    public interface EtcListener {
        void delete();

        void dismiss();
    }

    /**
     * Replaced by each newInstance call, so it holds only the most recently created dialog.
     */
    private static ShareDialog instance;
    /**
     * Stays false until applyInstalledVisibility first runs on the UI thread. After that, later
     * dialogs in the same process reuse the static install flags and skip the background package
     * scan.
     */
    private static AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * The install flags start true, so every app row stays visible until the first scan finishes
     * and hides rows for packages that are missing.
     */
    private static AtomicBoolean kakaoInstalled = new AtomicBoolean(true);
    private static AtomicBoolean instagramInstalled = new AtomicBoolean(true);
    private static AtomicBoolean facebookInstalled = new AtomicBoolean(true);
    private static AtomicBoolean messengerInstalled = new AtomicBoolean(true);
    private static AtomicBoolean twitterInstalled = new AtomicBoolean(true);
    private static AtomicBoolean youtubeInstalled = new AtomicBoolean(true);

    private View rootView;
    private LinearLayout kakaoLayout;
    private LinearLayout instagramLayout;
    private LinearLayout facebookLayout;
    private LinearLayout messengerLayout;
    private LinearLayout twitterLayout;
    private LinearLayout youtubeLayout;
    private Product product;
    private EtcListener etcListener;
    private String customerId;
    private String vendorId;
    private String productId;
    /**
     * Matches the permission request made in share with its answer in onRequestPermissionsResult.
     * Because it is a final field with a constant initializer, it can be used as a switch case
     * label.
     */
    private final int permissionRequestCode = 127;
    /**
     * shareType and shareAppId are kept in fields because the flow can pause for a permission
     * dialog, and downloadVideo reads them again when it resumes.
     */
    private ShareType shareType;
    private String shareAppId;
    /**
     * Created fresh by share for each video share and updated from background callbacks through
     * runOnUiThread.
     */
    private ProgressDialog progressDialog;

    /**
     * download copies the video to public storage; all opens a chooser with no target package;
     * sns, facebook and instagram target the package taken from the row's tag, and instagram also
     * converts the video to a square; link and linkCopy never touch the video.
     */
    private enum ShareType
    {
        download,
        all,
        sns,
        instagram,
        facebook,
        link,
        linkCopy
    }

    public ShareDialog() {

    }

    /**
     * Applies the transparent dialog style before the fragment is shown, so the window has no
     * frame of its own.
     */
    public static ShareDialog newInstance() {
        instance = new ShareDialog();
        instance.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_Transparent);

        return instance;
    }

    public void setEtcListener(EtcListener etcListener) {
        this.etcListener = etcListener;
    }

    /**
     * Must be called before the dialog is shown. It dereferences product.vendor, so a product
     * without a vendor throws here.
     */
    public void setData(Product product) {
        this.product = product;
        this.customerId = product.getCustomerId();
        this.vendorId = product.vendor.vendor_id;
        this.productId = product.id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_share, container, false);

        rootView.findViewById(R.id.rlOutside).setOnClickListener(this);
        rootView.findViewById(R.id.rlClose).setOnClickListener(this);

        // Each app row's tag holds the package name used both for the install check and as the
        // target package of the share intent.
        kakaoLayout = (LinearLayout) rootView.findViewById(R.id.llKakao);
        instagramLayout = (LinearLayout) rootView.findViewById(R.id.llInstagram);
        facebookLayout = (LinearLayout) rootView.findViewById(R.id.llFacebook);
        messengerLayout = (LinearLayout) rootView.findViewById(R.id.llFacebookMessenger);
        twitterLayout = (LinearLayout) rootView.findViewById(R.id.llTwitter);
        youtubeLayout = (LinearLayout) rootView.findViewById(R.id.llYoutube);

        rootView.findViewById(R.id.llKakao).setOnClickListener(this);
        rootView.findViewById(R.id.llInstagram).setOnClickListener(this);
        rootView.findViewById(R.id.llFacebook).setOnClickListener(this);
        rootView.findViewById(R.id.llFacebookMessenger).setOnClickListener(this);
        rootView.findViewById(R.id.llTwitter).setOnClickListener(this);
        rootView.findViewById(R.id.llYoutube).setOnClickListener(this);

        rootView.findViewById(R.id.llETC).setOnClickListener(this);
        rootView.findViewById(R.id.llShare).setOnClickListener(this);
        rootView.findViewById(R.id.llCopyLink).setOnClickListener(this);
        rootView.findViewById(R.id.llDownload).setOnClickListener(this);
        rootView.findViewById(R.id.llReport).setOnClickListener(this);
        rootView.findViewById(R.id.llDelete).setOnClickListener(this);

        // With no share URL, there is nothing to send or copy, so both link rows are removed.
        if (CommonUtils.IsNullOrWhiteSpace(product.share_url)) {
            rootView.findViewById(R.id.llShare).setVisibility(View.GONE);
            rootView.findViewById(R.id.llCopyLink).setVisibility(View.GONE);
        }

        // The delete row is hidden first and shown only when the product's customerId equals the
        // logged-in customer's id. customerId must be non-null, because equals is called on it.
        rootView.findViewById(R.id.llDelete).setVisibility(View.GONE);
        Login login = ConfigHelper.getLogin(getActivity());
        if (customerId.equals(login.customer_id)) {
            rootView.findViewById(R.id.llDelete).setVisibility(View.VISIBLE);
        }

        // The first dialog scans packages on a worker thread and posts the result to rootView so
        // that visibility changes happen on the UI thread. loaded becomes true only when that post
        // runs, so dialogs created before then start their own scans.
        if (!loaded.get()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    kakaoInstalled.set(CommonUtils.isPackageInstalled(kakaoLayout.getTag(), getActivity()));
                    instagramInstalled.set(CommonUtils.isPackageInstalled(instagramLayout.getTag(), getActivity()));
                    facebookInstalled.set(CommonUtils.isPackageInstalled(facebookLayout.getTag(), getActivity()));
                    messengerInstalled.set(CommonUtils.isPackageInstalled(messengerLayout.getTag(), getActivity()));
                    twitterInstalled.set(CommonUtils.isPackageInstalled(twitterLayout.getTag(), getActivity()));
                    youtubeInstalled.set(CommonUtils.isPackageInstalled(youtubeLayout.getTag(), getActivity()));

                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            applyInstalledVisibility();
                        }
                    });
                }
            });

            thread.start();
        } else
            applyInstalledVisibility();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // From API 21, the dialog draws behind a transparent status bar, so the sheet can cover
        // the full screen.
        if (Build.VERSION.SDK_INT >= 21) {
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getDialog().getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.Dialog_Animation;
    }

    /**
     * Forwards every dismissal, including a back press or an outside tap, to the listener.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (etcListener != null) {
            etcListener.dismiss();
        }
    }

    /**
     * Continues the video share after the storage permission prompt. When permission is granted,
     * downloadVideo uses the shareType and shareAppId stored by share; otherwise only the progress
     * dialog that share opened is closed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadVideo();
                } else {
                    Log.d(ShareDialog.class.getSimpleName(), "Permission always deny");
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Rows with a package tag pass that tag as the target app id. The chooser, download and
        // link rows pass an empty id, which makes share skip its install check.
        switch (v.getId()) {
            case R.id.rlOutside:
            case R.id.rlClose:
                dismiss();
                break;

            // After the user confirms, deleteStory is called for productId. Its success callback
            // shows a toast and tells the listener, which can then remove the item.
            case R.id.llDelete: {
                final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                confirmDialog.show(getString(R.string.confirm_msg_delete), getString(R.string.dialog_yes), getString(R.string.dialog_no), true);
                confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                    @Override
                    public void confirm() {
                        final ProgressDialog processDialog = ProgressDialog.show(getActivity(), "", getText(R.string.progress_Wait), true);
                        ApiClient.instance().deleteStory(productId, new ApiCallback<Void>() {
                            @Override
                            public void Success(Void aVoid, Response response) {
                                Toast.makeText(getActivity(), R.string.dialog_share_delete_complete, Toast.LENGTH_SHORT).show();
                                if (etcListener != null)
                                    etcListener.delete();
                            }
                        });

                        processDialog.dismiss();
                    }
                });
                break;
            }

            case R.id.llETC: {
                share(ShareType.all, "");
                break;
            }

            case R.id.llDownload: {
                share(ShareType.download, "");
                break;
            }

            case R.id.llShare: {
                share(ShareType.link, "");
                break;
            }

            case R.id.llCopyLink: {
                share(ShareType.linkCopy, "");
                break;
            }

            case R.id.llInstagram: {
                share(ShareType.instagram, rootView.findViewById(v.getId()).getTag().toString());
                break;
            }

            case R.id.llFacebook: {
                share(ShareType.facebook, rootView.findViewById(v.getId()).getTag().toString());
                break;
            }

            case R.id.llKakao:
            case R.id.llFacebookMessenger:
            case R.id.llTwitter:
            case R.id.llYoutube: {
                share(ShareType.sns, rootView.findViewById(v.getId()).getTag().toString());
                break;
            }

            case R.id.llReport: {
                showReportDialog();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Only hides rows and never shows them again, so one scan that reports a package as missing
     * keeps that row hidden in this dialog.
     */
    private void applyInstalledVisibility() {
        if (!kakaoInstalled.get())
            kakaoLayout.setVisibility(View.GONE);

        if (!instagramInstalled.get())
            instagramLayout.setVisibility(View.GONE);

        if (!facebookInstalled.get())
            facebookLayout.setVisibility(View.GONE);

        if (!messengerInstalled.get())
            messengerLayout.setVisibility(View.GONE);

        if (!twitterInstalled.get())
            twitterLayout.setVisibility(View.GONE);

        if (!youtubeInstalled.get())
            youtubeLayout.setVisibility(View.GONE);

        loaded.set(true);
    }

    private void share(ShareType shareType, String shareAppId) {
        this.shareType = shareType;
        this.shareAppId = shareAppId;

        // Analytics are logged for every share type before any branch, so a share that later
        // stops, for example on a missing app, is still counted.
        AnalyticsHelper.share(shareType.toString(), product.getTag(), product.tax_class_id, product.id);

        if (shareType == ShareType.link) {
            // The default header text is replaced by the product tag plus a space when a tag
            // exists. For a tag "x", the shared text becomes "x " followed by share_url.
            String header = getString(R.string.dialog_share_header_text);
            if (!CommonUtils.IsNullOrWhiteSpace(product.getTag())) // tag가 존재할 경우 tag를 헤더로 사용
                header = product.getTag() + " ";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.putExtra(Intent.EXTRA_TEXT, header + product.share_url);
            // Started through the activity rather than this fragment, so the result comes back to
            // the activity with the ActivityType.Share request code.
            getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.dialog_share_share_text)), ActivityType.Share.getValue());
        } else if(shareType == ShareType.linkCopy) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.dialog_share_share_text), product.share_url);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(getActivity(), R.string.dialog_share_copy_complete, Toast.LENGTH_SHORT).show();
        } else {
            // An empty app id, used by download and all, skips this check. A named package that is
            // no longer installed ends the share with a toast before any progress dialog opens.
            if (!CommonUtils.IsNullOrWhiteSpace(shareAppId) && !CommonUtils.isPackageInstalled(shareAppId, getActivity())) {
                Toast.makeText(getActivity(), getString(R.string.dialog_share_not_app), Toast.LENGTH_SHORT).show();
                return;
            }

            // A non-cancelable 0 to 100 bar. downloadVideo sets it to 5 and then 10, and
            // watermarkVideo raises it from 10 while encoding.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.dialog_share_download_message));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();

            // Android 6.0 미만은 퍼미션체크를 하지 않는다.
            if (Build.VERSION.SDK_INT >= 23) {
                // From API 23, storage permission is checked at runtime. A missing grant pauses
                // the flow here, and onRequestPermissionsResult resumes it.
                if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                } else {
                    downloadVideo();
                }
            } else {
                downloadVideo();
            }
        }
    }

    private void downloadVideo() {
        progressDialog.setProgress(5);
        // Both paths are keyed only by productId, with the suffix d for the raw download in the
        // cache directory and w for the watermarked copy in the share directory.
        final String downloadPath = RecordModel.createTempDir(getActivity(), RecordModel.Directory.cache) + productId + "d.mp4";
        final String watermarkPath = RecordModel.createTempDir(getActivity(), RecordModel.Directory.share) + productId + "w.mp4";
        // An existing watermarked file counts as a finished result, so sharing the same product
        // again skips both the download and the re-encode.
        if (!CommonUtils.IsNullOrWhiteSpace(watermarkPath) && new File(watermarkPath).exists())
            shareVideoFile(progressDialog, watermarkPath, shareType, shareAppId);
        else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The download runs off the UI thread. The completion and error callbacks move
                    // any dialog or toast work onto the UI thread.
                    FileHelper.getInstance().download(product.getVideoUrl(), downloadPath, new FileHelper.FileListener() {
                        @Override
                        public void complete() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setProgress(10);
                                }
                            });
                            // The whole re-encode runs inside the completion callback, and the UI
                            // is updated only after it returns.
                            final boolean success = watermarkVideo(downloadPath, watermarkPath);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (success) {
                                        // The raw download is deleted only after a successful
                                        // watermark. On failure watermarkVideo has already deleted
                                        // the partial output, so the next attempt starts again
                                        // from the download.
                                        new File(downloadPath).delete();
                                        shareVideoFile(progressDialog, watermarkPath, shareType, shareAppId);
                                    }
                                    else {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                                Toast.makeText(getActivity(), R.string.dialog_error, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        @Override
                        public void error() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(getActivity(), R.string.dialog_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * Sends or saves the finished watermarked file according to shareType, and closes the download
     * progress dialog for every type once the switch is done. Only the instagram type goes on to
     * an extra FFmpeg conversion.
     */
    private void shareVideoFile(final ProgressDialog progressDialog, final String watermarkPath, final ShareType shareType, final String appId) {
        final File media = new File(watermarkPath);
        Uri uri;
        // Above API 21, the file is exposed through the FileProvider authority formed from the
        // package name plus ".fileprovider". At API 21 and below, a plain file URI is used.
        if (Build.VERSION.SDK_INT > 21) {
            uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", media);
        } else {
            uri = Uri.fromFile(media);
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        switch (shareType) {
            case download: {
                // A download copies the cached file to a newly generated name and reports that
                // file through FileHelper.changeFileNotify. The toast names the public Movies
                // directory.
                String destFileName = FileHelper.getInstance().createFileName();
                FileHelper.getInstance().copy(watermarkPath, destFileName, true);

                FileHelper.getInstance().changeFileNotify(getActivity(), destFileName);
                String text = String.format(getString(R.string.fragment_record_preview_save_video), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getName());
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();

                break;
            }
            case all: {
                startActivity(Intent.createChooser(share, getString(R.string.dialog_share_share_text)));

                break;
            }
            case sns: {
                // sns and facebook pin the intent to the tapped app's package. The chooser still
                // wraps it. instagram, link and linkCopy match no case here.
                share.setPackage(appId);
                startActivity(Intent.createChooser(share, getString(R.string.dialog_share_share_text)));
                break;
            }
            case facebook: {
                share.setPackage(appId);
                startActivity(Intent.createChooser(share, getString(R.string.dialog_share_share_text)));
                break;
            }
        }

        progressDialog.dismiss();

        // Converts the watermarked video to a 640 by 640 copy with the i suffix. A 720x1280 input
        // is scaled down to fit inside 640x640, which gives 360x640, and then padded with white by
        // (640-360)/2 = 140 pixels on each side.
        if (shareType == ShareType.instagram) {
            final ProgressDialog instagramDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dialog_share_instagram_conversion), true);
            final String instagramPath = RecordModel.createTempDir(getActivity(), RecordModel.Directory.share) + productId + "i.mp4";
            String cmd = "-i " + watermarkPath + " -vf scale=w=640:h=640:force_original_aspect_ratio=1,pad=640:640:(ow-iw)/2:(oh-ih)/2:color=white " + instagramPath;

            LogHelper.writeLog(ShareDialog.class.getSimpleName(), cmd);
            // The command is split on single spaces into FFmpeg arguments, so watermarkPath and
            // instagramPath must not contain spaces.
            String[] cmds = cmd.split(" ");
            try {
                FFmpeg.getInstance(getActivity()).execute(cmds, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                        LogHelper.writeLog(ShareDialog.class.getSimpleName(), "FFmpeg.onStart");
                    }

                    @Override
                    public void onProgress(String message) {
                    }

                    // Shares the square copy with the tapped app's package.
                    @Override
                    public void onSuccess(String message) {
                        final File media = new File(instagramPath);
                        Uri uri;
                        if (Build.VERSION.SDK_INT > 21) {
                            uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", media);
                        } else {
                            uri = Uri.fromFile(media);
                        }

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("video/*");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.setPackage(appId);
                        startActivity(Intent.createChooser(share, getString(R.string.dialog_share_share_text)));
                    }

                    // If the conversion fails, the unconverted watermarked file is shared with the
                    // same package, so the user still gets a share sheet.
                    @Override
                    public void onFailure(String message) {
                        final File media = new File(watermarkPath);
                        Uri uri;
                        if (Build.VERSION.SDK_INT > 21) {
                            uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", media);
                        } else {
                            uri = Uri.fromFile(media);
                        }

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("video/*");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.setPackage(appId);
                        startActivity(Intent.createChooser(share, getString(R.string.dialog_share_share_text)));
                    }

                    @Override
                    public void onFinish() {
                        instagramDialog.dismiss();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes src frame by frame and writes dest with the same frame size, frame rate, video
     * bitrate and audio parameters, re-encoding video as H.264. Audio frames are copied unchanged,
     * and each video frame gets the logo composited onto it. Returns true only when both grabber
     * and recorder stop and release without a grabber or recorder exception.
     */
    private boolean watermarkVideo(String src, String dest) {
        FilterRenderer watermarkFilter = new FilterRenderer(getActivity());
        GPUImage gpuImage = new GPUImage(getActivity());

        OpenCVFrameConverter.ToIplImage grabberConverter = null;
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(src);
        FFmpegFrameRecorder recorder = null;
        boolean flag = false;
        try {
            grabber.start();
            LogHelper.writeLog(ShareDialog.class.getSimpleName(), "grabber.getVideoBitrate " + grabber.getVideoBitrate());
            LogHelper.writeLog(ShareDialog.class.getSimpleName(), "grabber.getFrameRate " + grabber.getFrameRate());
            LogHelper.writeLog(ShareDialog.class.getSimpleName(), "grabber.getAudioBitrate " + grabber.getAudioBitrate());
            LogHelper.writeLog(ShareDialog.class.getSimpleName(), "grabber.getSampleRate " + grabber.getSampleRate());
            LogHelper.writeLog(ShareDialog.class.getSimpleName(), "grabber.getAudioChannels " + grabber.getAudioChannels());
            LogHelper.writeLog(ShareDialog.class.getSimpleName(), "grabber.getLengthInFrames " + grabber.getLengthInFrames());
            LogHelper.writeLog(ShareDialog.class.getSimpleName(), "grabber.getPixelFormat " + grabber.getPixelFormat());
            // initFrameRecorder takes height before width here, the reverse of the Frame
            // constructor below.
            recorder = RecordModel.initFrameRecorder(dest, grabber.getImageHeight(), grabber.getImageWidth());
            recorder.setVideoBitrate(grabber.getVideoBitrate());
            recorder.setVideoCodec(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264);
            recorder.setFrameRate(grabber.getFrameRate());
            recorder.setAudioBitrate(grabber.getAudioBitrate());
            recorder.setSampleRate(grabber.getSampleRate());
            recorder.setAudioChannels(grabber.getAudioChannels());
            recorder.setAudioCodec(86018);
            recorder.start();

            grabberConverter = new OpenCVFrameConverter.ToIplImage();
            // One 8-bit, 4-channel frame buffer is reused for every output frame, so each
            // composited bitmap must fit width by height by 4 bytes.
            Frame yuvImage = new Frame(grabber.getImageWidth(), grabber.getImageHeight(), 8, 4);
            int frameCount = 0;
            // Worked example: with 900 frames, progress_unit is (int)(900 / 90 * 100) = 1000.
            int progress_unit = (int) ((float) grabber.getLengthInFrames() / 90.0f * 100);
            while (true) {
                Frame frame = grabber.grabFrame();
                if (frame == null) {
                    break;
                }

                LogHelper.writeLog(ShareDialog.class.getSimpleName(), Thread.currentThread().getId() + " preview " + grabber.getLengthInFrames() + " : " + frameCount);
                recorder.setTimestamp(recorder.getTimestamp());
                // Audio frames leave the loop before frameCount is incremented, so progress counts
                // video frames only.
                if (frame.audioChannels > 0) {
                    // 오디오 프레임은 그대로 기록하고 진행률에 포함하지 않음
                    recorder.record(frame);
                    continue;
                } else {
                    IplImage grabbedImage = grabberConverter.convert(frame);
                    Bitmap bitmap = null, resizeBitmap = null, outputBitmap = null, topLogo = null;

                    int resId = R.drawable.watermark1_7;
                    // The logo is decoded from resources again for each video frame and recycled
                    // at the end of that iteration.
                    Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), resId);

                    if (grabbedImage != null) {
                        // 프레임을 비트맵으로 변환
                        bitmap = watermarkFilter.IplImageToBitmap(grabbedImage);

                        // 로고 리사이즈
                        float ratio = (float) 864 / bitmap.getHeight();
                        resizeBitmap = Bitmap.createScaledBitmap(logoBitmap, (int) (90.0f / ratio), (int) (117.0f / ratio), true);

                        // 로고에 필터 적용 후 워터마크 합성
                        topLogo = watermarkFilter.drawingBitmapNormalFilter(gpuImage, resizeBitmap, true);
                        outputBitmap = watermarkFilter.watermark(getActivity(), bitmap, topLogo);

                        outputBitmap.copyPixelsToBuffer(yuvImage.image[0].position(0));
                        recorder.record(yuvImage);
                    }
                    // Each bitmap made for this frame is recycled right away, so memory does not
                    // grow with the number of frames. topLogo is not recycled here.
                    if (bitmap != null)
                        bitmap.recycle();
                    if (resizeBitmap != null)
                        resizeBitmap.recycle();
                    if (outputBitmap != null)
                        outputBitmap.recycle();
                    logoBitmap.recycle();
                }
                ++frameCount;
                // Continuing the example with progress_unit 1000, frame 500 gives (int)(500 / 1000
                // * 100) + 10 = 60.
                final int value = (int) ((float) frameCount / progress_unit * 100) + 10;
                LogHelper.writeLogWarn(ShareDialog.class.getSimpleName(), "mBuilder.setProgress " + value);
                // Posting progress on every second frame halves the number of tasks queued on the
                // UI thread.
                if (frameCount % 2 == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setProgress(value);
                        }
                    });
                }
            }
            grabber.stop();
            grabber.release();
            recorder.stop();
            recorder.release();
            flag = true;
        } catch (FrameGrabber.Exception | FrameRecorder.Exception e) {
            LogHelper.writeLog(ShareDialog.class.getSimpleName(), e.getMessage());
            e.printStackTrace();
        } finally {
            // Any exit before flag is set, whether from a caught grabber or recorder exception or
            // one that propagates, deletes the partial output. This keeps a broken file from being
            // reused as a cached result.
            if (!flag)
                new File(dest).delete();
        }
        return flag;
    }

    /**
     * Lists the reasons from ReportRepository for this customer. A position with no Report blocks
     * the product's vendor; any other position files that report against the product.
     */
    private void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        CharSequence[] reports = ReportRepository.getInstance().getReports(getActivity(), customerId);
        builder.setItems(reports, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Report report = ReportRepository.getInstance().getReport(which);
                final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                // A null report selects the block confirmation text, and any other report selects
                // the report confirmation text.
                if(report == null)
                    confirmDialog.show(getString(R.string.dialog_block_text), getString(R.string.dialog_yes), getString(R.string.dialog_no), true);
                else
                    confirmDialog.show(getString(R.string.dialog_report_text), getString(R.string.dialog_yes), getString(R.string.dialog_no), true);

                confirmDialog.setConfirmListener(new ConfirmListenerAdapter() {
                    @Override
                    public void confirm() {
                        final ProgressDialog processDialog = ProgressDialog.show(getActivity(), "", getActivity().getText(R.string.progress_Wait), true);
                        if(report == null) {
                            ApiClient.instance().setBlock(vendorId, "", new ApiCallback<Void>() {
                                @Override
                                public void Finish(boolean success) {
                                    processDialog.dismiss();
                                    Toast toast = Toast.makeText(getActivity(), R.string.dialog_share_complete, Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            });
                        } else {
                            // The report's own id is sent as the reason id, with the current
                            // productId, and the free-text, live and chat fields left empty.
                            report.setReason_id(report.getId());
                            report.setReason_text("");
                            report.setProduct_id(productId);
                            report.setLive_url("");
                            report.setChat_id("");

                            ApiClient.instance().setCustomerReport(customerId, report, new ApiCallback<Void>() {
                                @Override
                                public void Finish(boolean success) {
                                    processDialog.dismiss();
                                    Toast toast = Toast.makeText(getActivity(), R.string.dialog_share_complete, Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            });
                        }
                    }
                });
            }
        });
        builder.show();
    }
}
