package cards.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * An image actor over a TextureRegion, sized to the region and drawn with its origin, scale and
 * rotation. Screens replace the region to change what it shows.
 */
public class CardImage extends Actor {

    public TextureRegion region;

    public CardImage(TextureRegion region) {
        this.region = region;
        // Bounds keep the actor's current position and take the region's pixel size. Assigning a
        // new region later does not resize the actor, so a swapped face keeps the size of the
        // first region.
        setBounds(getX(), getY(), region.getRegionWidth(), region.getRegionHeight());
    }

    @Override
    public void draw (Batch batch, float parentAlpha) {
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        batch.draw(region, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(),
                getScaleX(), getScaleY(), getRotation());
        // The tint is reset to white afterwards, so later draws in the same batch are not tinted
        // or faded by this actor's color.
        batch.setColor(Color.WHITE);
    }
}
