/*
 * Full-screen text editor for creating or re-editing a text sticker, added over the host layout by
 * show and removed by dismiss. Taps on the alignment, background and colour buttons cycle index
 * fields that pick values from paired static arrays and apply them to the editor. onResume loads
 * the editor from the sticker passed to show, or from defaults. Every way of closing ends in
 * removing the fragment, and onDestroy then calls makeTextSticker so the host receives the
 * finished sticker, or null for blank text, through the lifecycle callback.
 */
package com.gartavio.core.community.fragment.record;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gartavio.library.utility.DeviceInfo;
import com.gartavio.core.helper.GuideHelper;
import com.gartavio.core.helper.StringUtils;
import com.gartavio.core.layout.KeyboardAdjuster;
import com.gartavio.core.layout.customs.TextSticker;
import com.gartavio.core.layout.fragment.FragmentCallback;
import com.gartavio.lovely.R;

public class TextStickerFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Indexed by sortIndex together with TextSticker.TEXT_SORT_VALUES, so both arrays must keep
     * the same order and length.
     */
    private static final int[] alignIcons = { R.drawable.image_text_align_center, R.drawable.image_text_align_left, R.drawable.image_text_align_right };
    /**
     * Paired by index with backgroundIcons through backgroundIndex; the cycle in onClick wraps at
     * backgroundIcons.length, so the two arrays must stay the same length.
     */
    private static final TextSticker.BackgroundMode[] backgroundModes = { TextSticker.BackgroundMode.TRANSPARENT, TextSticker.BackgroundMode.OPAQUE, TextSticker.BackgroundMode.TRANSLUCENT };
    private static final int[] backgroundIcons = { R.drawable.image_text_bg_off, R.drawable.image_text_bg_on, R.drawable.image_text_bg_frost };
    /**
     * Its length sets how many colour buttons are looked up by name, and onClick handles exactly
     * nine button ids, so adding a colour needs a matching button, drawable and switch case.
     */
    private static final int[] stickerColors = { Color.WHITE, Color.BLACK,
            Color.parseColor("#489CFF"), Color.parseColor("#53C14B"), Color.parseColor("#FACE15"),
            Color.parseColor("#FFBB00"), Color.parseColor("#FF5E00"), Color.parseColor("#FF007F"), Color.parseColor("#8041D9"), };

    public static TextStickerFragment newInstance() {
        return new TextStickerFragment();
    }

    private ImageView sortButton; // 정렬버튼
    private ImageView backgroundButton; // 배경색 버튼
    private Button[] colorButtons; // 텍스트 색상 버튼들
    private TextSticker textEditor; // 텍스트 에디터

    /**
     * Sticker passed to show for re-editing; null means a new sticker is made when the editor
     * closes.
     */
    private TextSticker editingSticker;

    private FragmentCallback lifeCycleListener;

    /**
     * sortIndex, backgroundIndex and colorIndex point into the static arrays above and are
     * resynced from the editor state in onResume.
     */
    private int sortIndex;
    private int backgroundIndex;
    private int colorIndex;

    /**
     * True from the end of view creation until onDestroy, exposed through isActivated.
     */
    private boolean activated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_text_sticker, container, false);

        // 정렬 버튼
        sortButton = (ImageView)rootView.findViewById(R.id.ivTextSort);
        sortButton.setOnClickListener(this);

        // 배경 변경 버튼
        backgroundButton = (ImageView)rootView.findViewById(R.id.ivTextBackground);
        backgroundButton.setOnClickListener(this);

        // 키보드 창 떨어트리기
        View backgroundView = rootView.findViewById(R.id.rlBackground);
        backgroundView.setOnTouchListener(this);

        // 완료 버튼
        View completeButton = rootView.findViewById(R.id.btnComplete);
        completeButton.setOnClickListener(this);

        textEditor = (TextSticker)rootView.findViewById(R.id.etTextSticker);
        textEditor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,32);
        textEditor.setEditable(true);
        textEditor.setCursorVisible(true);
        // Multi-line text input with no enter action, so the enter key adds a new line instead of
        // an editor action.
        textEditor.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION );
        textEditor.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        textEditor.setSingleLine(false);
        textEditor.setMaxLines(10);

        textEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            /**
             * 최대 10줄까지로 하다보니, 한 줄의 길이는 길어도 됨 1줄에서 0줄로 넘어간 순간 10줄이하로 바뀜
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Limit Max Count of Lines
                // When Sensitive to the max line
                if(textEditor.getLineCount() > 10) {
                    // With a collapsed cursor, start and end are equal, so this deletes the single
                    // character just before the cursor. For example, typing at offset 57 that
                    // pushes the text to 11 lines removes the character at 56 and brings it back
                    // to 10.
                    s.delete(textEditor.getSelectionEnd()-1, textEditor.getSelectionStart());
                }
            }
        });

        textEditor.setTextStickerCallback(new TextSticker.TextStickerCallback() {
            @Override
            public void onCallbackTextSticker() {
                // The sticker view's own callback closes the editor the same way the complete
                // button does.
                dismiss(getActivity().getSupportFragmentManager());
            }
        });

        // 색상변경 버튼
        colorButtons = new Button[stickerColors.length];
        for(int i = 0; i < colorButtons.length; i++) {
            String resStr = "btnStickerColor" + (i + 1);
            // Button ids and background drawables are resolved by name, so colour i maps to
            // btnStickerColor(i+1) and bg_button_text_sticker_color_(i+1); a missing name gives id
            // 0 and the cast button lookup fails.
            int resId = getResources().getIdentifier(resStr, "id", getActivity().getPackageName());
            colorButtons[i] = (Button)rootView.findViewById(resId);
            colorButtons[i].setOnClickListener(this);
            // 배경변경
            resStr = "bg_button_text_sticker_color_" + (i + 1);
            resId = getResources().getIdentifier(resStr, "drawable", getActivity().getPackageName());
            colorButtons[i].setBackgroundResource(resId);
        }

        activated = true;

        if(lifeCycleListener != null) lifeCycleListener.onCreateFragment();

        // Both guide actions open the keyboard, focus the editor and start KeyboardAdjuster, which
        // onDestroy stops again.
        GuideHelper.showGuide(getContext(), (LinearLayout) rootView.findViewById(R.id.llGuide04), R.drawable.guide_record_text_sticker_01, "record_text_sticker_01", new GuideHelper.GuideListener() {
            @Override
            public void click() {
                if(textEditor != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                    textEditor.requestFocus();
                }
                KeyboardAdjuster.assistActivity(getActivity());
            }
            @Override
            public void next() {
                if(textEditor != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                    textEditor.requestFocus();
                }
                KeyboardAdjuster.assistActivity(getActivity());
            }
        });

        return rootView;
    }

    /**
     * 편집 중인 스티커가 있으면 그 값으로, 없으면 기본값으로 에디터를 초기화함
     */
    @Override
    public void onResume() {
        super.onResume();
        /** 리셋 */
        String text = "";
        int textColor = Color.WHITE;
        int textGravity = Gravity.CENTER;
        TextSticker.BackgroundMode backgroundMode = TextSticker.BackgroundMode.TRANSPARENT;
        int stickerColor = Color.WHITE;

        // Copies all five properties from the sticker being re-edited, so the editor starts where
        // that sticker left off.
        if(editingSticker != null) {
            text = editingSticker.getText().toString();
            textColor = editingSticker.getCurrentTextColor();
            textGravity = editingSticker.getGravity();
            backgroundMode = editingSticker.getBackgroundMode();
            stickerColor = editingSticker.getStickerColor();
        }


        /** 초기화 */
        textEditor.setText(text);
        textEditor.setTextColor(textColor);
        textEditor.setGravity(textGravity);
        textEditor.setBackgroundMode(backgroundMode);
        textEditor.setStickerColor(stickerColor);
        // Puts the cursor after the last character.
        textEditor.setSelection(text.length());

        /** 동기화 */
        for(int i = 0; i < TextSticker.TEXT_SORT_VALUES.length; i++) {
            if(textGravity == TextSticker.TEXT_SORT_VALUES[i]) {
                sortIndex = i;
                sortButton.setImageResource(alignIcons[sortIndex]);
                break;
            }
        }
        for(int i = 0; i < backgroundModes.length; i++) {
            if(backgroundMode == backgroundModes[i]) {
                // 아이콘 바꾸기
                backgroundIndex = i;
                backgroundButton.setImageResource(backgroundIcons[backgroundIndex]);
                break;
            }
        }

        // Only the index is synced here; the colour buttons are not restyled to show the
        // selection.
        for(int i = 0; i < stickerColors.length; i++) {
            if(stickerColor == stickerColors[i]) {
                colorIndex = i;
                break;
            }
        }

    }

    /**
     * 일시정지 시 에디터를 닫음
     */
    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen closes the editor, which leads to onDestroy and so to producing the
        // sticker.
        dismiss(getActivity().getSupportFragmentManager());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs before activated is cleared and before the lifecycle callback, so the host gets
        // onProduce before onDestroyFragment.
        makeTextSticker();
        activated = false;
        if(lifeCycleListener != null) lifeCycleListener.onDestroyFragment();
        KeyboardAdjuster.stopAssist();
    }

    @Override
    public void onClick(View _view) {
        // 눌린 색상 버튼 번호에서 1을 뺀 값까지 아래로 내려가며 증가함
        int index = -1;
        // Colour ids fall through from the pressed button down to btnStickerColor1, adding one per
        // step from -1. For example, btnStickerColor3 passes three increments, giving index 2 and
        // stickerColors[2].
        switch(_view.getId()) {
            // 완료 버튼
            case R.id.btnComplete:
                dismiss(getActivity().getSupportFragmentManager());
                break;

            // 색상버튼 (확)
            case R.id.btnStickerColor9:
                index++;
            case R.id.btnStickerColor8:
                index++;
            case R.id.btnStickerColor7:
                index++;
            case R.id.btnStickerColor6:
                index++;
            case R.id.btnStickerColor5:
                index++;
            case R.id.btnStickerColor4:
                index++;
            case R.id.btnStickerColor3:
                index++;
            case R.id.btnStickerColor2:
                index++;
            case R.id.btnStickerColor1:
                index++;
                colorIndex = index;
                textEditor.setStickerColor(stickerColors[colorIndex]);
                break;
            // 배경 변경 (확)
            case R.id.ivTextBackground:
                // Cycles 0, 1, 2 and back to 0. From index 2 (the third mode), (2 + 1) % 3 = 0
                // returns to TRANSPARENT.
                backgroundIndex = (backgroundIndex + 1) % backgroundIcons.length;
                textEditor.setBackgroundMode(backgroundModes[backgroundIndex]);
                backgroundButton.setImageResource(backgroundIcons[backgroundIndex]);
                break;
            // 배경 배경 정렬 (확)
            case R.id.ivTextSort:
                // The same modulo cycle over the three alignments; the icon and the gravity both
                // come from the new sortIndex.
                sortIndex = (sortIndex + 1) % alignIcons.length;
                sortButton.setImageResource(alignIcons[sortIndex]);
                textEditor.setGravity(TextSticker.TEXT_SORT_VALUES[sortIndex]);
                break;
        }
    }

    @Override
    public boolean onTouch(View _view, MotionEvent _event) {
        switch(_view.getId()) {
            case R.id.rlBackground:
                // Only a press that starts outside the editor's on-screen bounds closes the
                // editor; raw coordinates are used because the rectangle is global.
                if (_event.getAction() == MotionEvent.ACTION_DOWN) {
                    Rect rect = new Rect();
                    textEditor.getGlobalVisibleRect(rect);
                    if(!rect.contains((int)_event.getRawX(),(int)_event.getRawY())) {
                        dismiss(getActivity().getSupportFragmentManager());
                    }
                }
                break;
        }
        // Returning false leaves the event unconsumed, so other handlers still receive it.
        return false;
    }

    /**
     * 텍스트 스티커 에디터 보여주기
     */
    public void show(FragmentManager _fragmentManager, TextSticker _editingSticker) {
        // Stored before the transaction so that onResume, which runs after the add, can read the
        // sticker being edited.
        editingSticker = _editingSticker;
        _fragmentManager.beginTransaction().add(R.id.flRoot, this).commit();
    }

    /**
     * 텍스트 스티커 에디터 감춰주기
     */
    public void dismiss(FragmentManager _fragmentManager) {
        // 프래그먼트 제거
        _fragmentManager.beginTransaction().remove(this).commit();
        // 키보드 없애주기
        if(textEditor != null) {
            // textEditor is null if the view was never created; otherwise the keyboard is hidden
            // from the editor's window.
            InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);
        }
    }

    public void setLifeCycleListener(FragmentCallback _fragmentCallback) {
        lifeCycleListener = _fragmentCallback;
    }

    public boolean isActivated() {
        return activated;
    }

    /** 텍스트 스티커 만들기 */
    public void makeTextSticker() {
        if(lifeCycleListener != null) {
            String text = textEditor.getText().toString();
            // Blank or whitespace-only text produces null, so the host gets no sticker.
            if (StringUtils.IsNullOrWhiteSpace(text)) {
                lifeCycleListener.onProduce(null);
            } else {
                // A re-edited sticker is updated in place, while a new one gets the editor's 32dip
                // size and wrap-content layout.
                TextSticker outTextSticker = editingSticker;
                if(editingSticker == null) {
                    outTextSticker = new TextSticker(getContext());
                    outTextSticker.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
                    outTextSticker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                /** 동일 */
                outTextSticker.setWidth(textEditor.getWidth());
                outTextSticker.setHeight(textEditor.getHeight());
                outTextSticker.setGravity(textEditor.getGravity());
                outTextSticker.setMaxLines(textEditor.getMaxLines());
                outTextSticker.setBackground(textEditor.getBackground());
                outTextSticker.setBackgroundMode(textEditor.getBackgroundMode());
                outTextSticker.setStickerColor(textEditor.getStickerColor());
                outTextSticker.setTextColor(textEditor.getCurrentTextColor());
                outTextSticker.setText(textEditor.getText());
                // 위치값은 새로 만든 스티커만 화면 가운데로 정함
                if(editingSticker == null) {
                    int width = textEditor.getWidth();
                    // Height is line height times line count. For example, 40 × 3 = 120 on a 1920
                    // screen gives y = 900, and a 900-wide editor on a 1080 screen gives x = 90,
                    // using integer division. Only new stickers are centred; re-edited ones keep
                    // their position.
                    int height = textEditor.getLineHeight() * textEditor.getLineCount();
                    outTextSticker.setX((DeviceInfo.getDeviceWidth() - width) / 2);
                    outTextSticker.setY((DeviceInfo.getDeviceHeight() - height) / 2);
                }

                lifeCycleListener.onProduce(outTextSticker);
            }
        }
    }
}
