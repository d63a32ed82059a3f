/*
 * Checks that the place adapter's selected row gets the gray_background colour as a ColorDrawable,
 * while other rows keep whatever background the list gives them; the adapter has three rows, with
 * 中央 at position 1.
 */
package cn.zh.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zh.R;

@RunWith(RobolectricTestRunner.class)
public class MyNewsPlaceAdapterTest {
    @Test
    public void selectedRowIsHighlightedAndOthersKeepTheListBackground() {
        MyNewsPlaceAdapter adapter = new MyNewsPlaceAdapter(RuntimeEnvironment.getApplication());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Selection is set before the views are built, so getView applies it.
        adapter.setSelectedPos(1);
        TextView selected = (TextView) adapter.getView(1, null, parent).findViewById(R.id.text_place);
        TextView other = (TextView) adapter.getView(2, null, parent).findViewById(R.id.text_place);
        assertEquals("中央", selected.getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.gray_background),
                ((ColorDrawable) selected.getBackground()).getColor());
        // Any non-colour background, including none, counts as unhighlighted.
        assertTrue(!(other.getBackground() instanceof ColorDrawable));
        assertEquals(3, adapter.getCount());
    }
}
