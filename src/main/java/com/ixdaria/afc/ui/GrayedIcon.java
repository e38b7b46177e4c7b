/*
 * Renders the source icon once into an ARGB image, converts each pixel to a lightened grey that
 * keeps its alpha, and paints that fixed image afterwards.
 */
package com.ixdaria.afc.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Grey-scale copy of another icon, drawn for disabled labels.
 */
public class GrayedIcon implements Icon
{
    private final BufferedImage image;

    public GrayedIcon(Icon icon)
    {
        // At least 1 pixel each way, since BufferedImage rejects zero sizes; the source icon is
        // painted with no component.
        int w = Math.max(1, icon.getIconWidth());
        int h = Math.max(1, icon.getIconHeight());
        BufferedImage src = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics g = src.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int argb = src.getRGB(x, y);
                int a = argb >>> 24, r = (argb >> 16) & 0xff, gr = (argb >> 8) & 0xff, b = argb & 0xff;
                // luminance, lightened by half towards white like a disabled control
                int l = (r * 30 + gr * 59 + b * 11) / 100;
                // Weights are 30/59/11 per hundred: pure red (255,0,0) gives 76, lightened to
                // (76+255)/2 = 165, and black ends at 127, so no pixel is darker than mid-grey.
                l = (l + 255) / 2;
                image.setRGB(x, y, (a << 24) | (l << 16) | (l << 8) | l);
            }
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        g.drawImage(image, x, y, null);
    }

    @Override
    public int getIconWidth()
    {
        return image.getWidth();
    }

    @Override
    public int getIconHeight()
    {
        return image.getHeight();
    }
}
