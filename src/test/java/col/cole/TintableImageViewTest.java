/*
 * Builds a TintableImageView from an attribute set holding only a tint, and checks the
 * PorterDuffColorFilter it applies. A colour state list tint follows the pressed state, an inline
 * colour is used as given, and a null tint removes the filter.
 */
package col.cole;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class TintableImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    private TintableImageView make(String tint) {
        return new TintableImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.tint, tint).build());
    }

    private static int color(TintableImageView view) {
        return ((PorterDuffColorFilter) view.getColorFilter()).getColor();
    }

    @Test
    public void stateListTintFollowsPressedState() {
        TintableImageView view = make("@color/button_tint");
        int normal = color(view);
        assertEquals(activity.getColorStateList(R.color.button_tint).getDefaultColor(), normal);
        view.setPressed(true);
        // Pressing switches to a different colour of the state list. Releasing returns to its
        // default colour.
        assertNotEquals(normal, color(view));
        view.setPressed(false);
        assertEquals(normal, color(view));
    }

    @Test
    public void inlineColorTintsAndNullTintClears() {
        TintableImageView view = make("#ff00ff00");
        assertEquals(0xff00ff00, color(view));
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }
}
