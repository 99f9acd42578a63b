/*
 * Keeps a fixed pool of particles in parallel int arrays indexed by slot. setParticle fills a
 * slot, and draw then advances and paints every live slot on each call. The mode given to the
 * constructor fixes one look for the whole pool. A slot is live while its life is above zero, so
 * untouched slots, whose life is 0, stay hidden.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleSystem {

    public int[] particleX, particleY, velocityX, velocityY,
            accelerationX, accelerationY, life, decay;
    /**
     * Mode 0 draws this image for every particle; setParticle never assigns it.
     */
    public Image image;
    public Image[] images;
    public int mode;
    public Random random = new Random();

    public ParticleSystem(int number, int mode) {
        particleX = new int[number];
        particleY = new int[number];
        velocityX = new int[number];
        velocityY = new int[number];
        accelerationX = new int[number];
        accelerationY = new int[number];
        life = new int[number];
        decay = new int[number];
        this.mode = mode;
        // Only mode 1 allocates per-slot images; in any other mode images stays null and
        // setParticle drops its image argument.
        if (mode == 1) {
            images = new Image[number];
        }
    }

    public void setParticle(int number, int particleX, int particleY,
            int velocityX, int velocityY, int accelerationX, int accelerationY,
            int life, int decay, Image image) {
        this.particleX[number] = particleX;
        this.particleY[number] = particleY;
        this.velocityX[number] = velocityX;
        this.velocityY[number] = velocityY;
        this.accelerationX[number] = accelerationX;
        this.accelerationY[number] = accelerationY;
        this.life[number] = life;
        this.decay[number] = decay;
        if (mode == 1) {
            images[number] = image;
        }
    }

    public void draw(Graphics g) {
        int length = particleX.length;
        for (int i = 0; i < length; i++) {
            // Updates before drawing: position moves by the old velocity, then velocity gains
            // acceleration, then life drops by decay. The test runs before the decrement, so a
            // particle is still drawn on the call that takes life to zero or below; life 10 with
            // decay 4 draws three times (10, 6, 2).
            if (life[i] > 0) {
                particleX[i] += velocityX[i];
                particleY[i] += velocityY[i];
                velocityX[i] += accelerationX[i];
                velocityY[i] += accelerationY[i];
                life[i] -= decay[i];
                if (mode == 0) {
                    g.drawImage(image, particleX[i], particleY[i], Graphics.TOP | Graphics.HCENTER);
                } else if (mode == 1) {
                    g.drawImage(images[i], particleX[i], particleY[i], Graphics.TOP | Graphics.HCENTER);
                } else if (mode == 2) {
                    // nextInt() % 0xffffff can be negative; Math.abs turns it into a colour from 0
                    // to 0xfffffe, picked anew each frame.
                    g.setColor(Math.abs(random.nextInt() % 0xffffff));
                    g.drawLine(particleX[i], particleY[i], particleX[i], particleY[i]);
                } else if (mode == 3) {
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);

                    // Three 6 by 10 ellipses fade from yellow to orange with falling alpha, placed
                    // at the particle, half a velocity step ahead and a full step ahead.
                    int radius = 10;
                    dg.setARGBColor(0xAAFFFF00);
                    g.fillArc(particleX[i], particleY[i], radius - 4, radius, 0, 360);
                    dg.setARGBColor(0x99FFAA00);
                    g.fillArc(particleX[i] + velocityX[i] / 2, particleY[i] + velocityY[i] / 2, radius - 4, radius, 0, 360);
                    dg.setARGBColor(0x88FF5500);
                    g.fillArc(particleX[i] + velocityX[i], particleY[i] + velocityY[i], radius - 4, radius, 0, 360);
                } else if (mode == 4) {
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);

                    // Runs for j = -1 and 0: an 8 pixel bar one pixel left and down in (7, 157,
                    // 255), then a 9 pixel bar at the particle in (10, 160, 255).
                    for (int j = -1; j < 1; j++) {
                        g.setColor(10 + (j * 3), 160 + (j * 3), 255);
                        g.fillRect(particleX[i] + j, particleY[i] + Math.abs(j), 1, 5 + (4 - Math.abs(j)));
                    }
                } else if (mode == 5) {
                    g.setColor(Math.abs(random.nextInt() % 200) + 50, 0, 0);
                    g.fillArc(particleX[i], particleY[i], 3, 3, 0, 360);
                }
            }
        }
    }
}
