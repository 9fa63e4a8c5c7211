/*
 * Media3 renderer factory that adds nothing to the default one beyond passing the context through.
 */
package media.topaz.core.player.exo;

import android.content.Context;

import androidx.media3.exoplayer.DefaultRenderersFactory;

public class MyRenderersFactory extends DefaultRenderersFactory {

    public MyRenderersFactory(Context context) {
        super(context);
    }

}
