package gartavio.library.utility;

import android.view.MotionEvent;

/**
 * 회전 동작을 검출한다.
 * <br>
 * 활동을 생성할때 Activity수준에서 생성하고,
 * 활동이 터지는 이벤트 함수인 onTouchEvent를 오버라이딩하여 해당 Detector의 onTouchEvent를 호출하여야 한다. <br>
 *
 */
public class RotationDetector {

    private RotationListener listener;
    private float fingerFirstStartX, fingerFirstStartY, fingerSecondStartX, fingerSecondStartY;
    private int primaryPointerId;	//변화 체크를 위한 손가락 ID
    private int secondaryPointerId;	//제스쳐 인식을 위한 손가락 ID (2개)

    private float angle;

    public float getAngle(){return  angle;}

    /**
     * -1 means no finger is tracked in that slot.
     */
    public RotationDetector(RotationListener listener) {
        this.listener = listener;
        primaryPointerId = -1;
        secondaryPointerId = -1;
    }

    /**
     * Always returns true, so every event is consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int pointerId;
        switch (event.getActionMasked()) {
            // 1번째 손가락 터치
            case MotionEvent.ACTION_DOWN:
                pointerId = event.getPointerId(event.getActionIndex());

                primaryPointerId = pointerId;
                break;
            // 1번째 손가락 떼었을때
            case MotionEvent.ACTION_UP:
                primaryPointerId = -1;
                break;
            // 2번째 손가락 터치
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger counts only while a first is down. A further finger replaces the
                // secondary one and restarts the baseline.
                if (primaryPointerId != -1) {
                    pointerId = event.getPointerId(event.getActionIndex());

                    secondaryPointerId = pointerId;

                    {
                        int pid1 = primaryPointerId;
                        int pid2 = secondaryPointerId;

                        // The primary finger's start is stored in the "second" fields and the
                        // secondary finger's in the "first" fields. ACTION_MOVE reads them the
                        // same way, so the pairing stays consistent.
                        fingerSecondStartX	= event.getX(event.findPointerIndex(pid1));
                        fingerSecondStartY= event.getY(event.findPointerIndex(pid1));

                        fingerFirstStartX = event.getX(event.findPointerIndex(pid2));
                        fingerFirstStartY = event.getY(event.findPointerIndex(pid2));

                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:

                if (primaryPointerId != -1 && secondaryPointerId != -1) {
                    int pid1 = primaryPointerId;                       // Primary PointerId 받아옴.
                    int pid2 = secondaryPointerId;                     //  Secondary PointerId 받아옴.

                    float fsX = fingerFirstStartX;  // 첫번째 터치 위치 저장
                    float fsY = fingerFirstStartY;

                    float nsX = event.getX(event.findPointerIndex(pid1));       // new second x 번째  손가락
                    float nsY = event.getY(event.findPointerIndex(pid1));

                    float ssX = fingerSecondStartX;
                    float ssY = fingerSecondStartY;

                    float nfX = event.getX(event.findPointerIndex(pid2));       // new first x 번째 손가락
                    float nfY = event.getY(event.findPointerIndex(pid2));

                    // The angle is measured against the positions at the second finger's touch,
                    // not against the previous move.
                    angle = computeAngle(fsX, fsY, ssX, ssY, nfX, nfY, nsX, nsY);   // 좌표로 각도 구하는 함수
                    if(listener != null) listener.OnRotation(this);
                }

                break;

            // 터치가 취소되었을때
            case MotionEvent.ACTION_CANCEL:
                primaryPointerId = -1;
                secondaryPointerId = -1;
                break;
            // 2개의 손가락중 1개를 떼었을때
            case MotionEvent.ACTION_POINTER_UP:
                // Any lifted non-last finger clears the secondary slot, even when it is the
                // primary one. Moves stop updating until another finger goes down.
                secondaryPointerId = -1;
                break;
        }

        return true;
    }

    private float computeAngle(float fX, float fY, float sX, float sY, float nfX, float nfY, float nsX, float nsY)
    {
        // 각도 구하는 공식
        float angle1 = (float) Math.atan2( (fY - sY), (fX - sX) );
        float angle2 = (float) Math.atan2( (nfY - nsY), (nfX - nsX) );

        // The result is folded into -180..180. Example: a 350 degree difference becomes -10.
        float angle = ((float)Math.toDegrees(angle1-angle2))%360;

        if(angle < -180.f) angle += 360.0f;
        if(angle > 180.f) angle -= 360.0f;

        return angle;
    }

    /**
     * 회전 각도를 전달 받는 인터페이스
     */
    public interface RotationListener {
        // 각도
        void OnRotation(RotationDetector detector);
    }
}
