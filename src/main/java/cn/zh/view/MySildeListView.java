/*
 * A ListView that turns touches into slide or tap callbacks on an MSDListener and ignores the
 * standard item listeners. ACTION_DOWN records the start point. A move of at least 20 px sideways
 * with at most 20 px vertical drift marks a slide. ACTION_UP then reports onSlide, or OnClick for
 * a release within 5 px of the start, always passing the down coordinates. Every event still goes
 * to ListView for scrolling.
 */
package cn.zh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

public class MySildeListView extends ListView {

    private MSDListener m_listener;

    private float myLastX = -1;
    private float myLastY = -1;

    /**
     * 过滤单击事件，保证滑动的流程，这里为true则不执行本身的点击事件
     */
    private boolean m_bIsSlide;

    public MySildeListView(Context context) {
        super(context);
    }

    public MySildeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilpperDeleteListener(MSDListener listener){
        this.m_listener = listener;
    }

    // Item clicks are reported through MSDListener instead
    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    	
    }

    /**
     * Long-click listeners are discarded in the same way.
     */
    @Override
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_bIsSlide = false;
                myLastX = ev.getX(0);
                myLastY = ev.getY(0);
                break;
            case MotionEvent.ACTION_UP:
                // Measures the last pointer; a release 3 px right and 4 px down counts as a tap,
                // but 6 px right does not.
                float dX = Math.abs(ev.getX(ev.getPointerCount()-1) - myLastX);
                float dy = Math.abs(ev.getY(ev.getPointerCount()-1) - myLastY);
                if (m_bIsSlide) {
                    if (null != m_listener){
                        m_listener.onSlide(myLastX, myLastY);
                    }
                } else {
                    // A release that neither slid nor stayed within 5 px, such as a vertical
                    // scroll, reports nothing.
                    if(dX <= 5 && dy <= 5){
                        if (null != m_listener){
                            m_listener.OnClick(myLastX, myLastY);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                dX = Math.abs(ev.getX(ev.getPointerCount()-1) - myLastX);
                dy = Math.abs(ev.getY(ev.getPointerCount()-1) - myLastY);

                /**********************Slide*********************/
                if(dX >= 20 && dy <= 20){
                    // Once set, the flag stays true until the next ACTION_DOWN, even if the finger
                    // moves back.
                    m_bIsSlide = true;
                }
                /**********************Slide*********************/
                break;
        }
        // Returning ListView's result keeps scrolling and selection working.
        return super.onTouchEvent(ev);
    }


    /**
     * 滑动删除事件接口
     */
    public interface MSDListener {
        void onSlide(float x, float y);
        void OnClick(float x,float y);
    }
}
