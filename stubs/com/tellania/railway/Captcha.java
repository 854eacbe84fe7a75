// Stand-in for the railway ticket service (not the real service): draws the login and order
// captchas, four random characters (no look-alikes such as 0/O, 1/l/I) as a PNG picture with
// java.awt in headless mode.
package com.tellania.railway;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

final class Captcha {

	private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";

	private Captcha() {
	}

	static String code(Random random) {
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < 4; k++) b.append(CHARS.charAt(random.nextInt(CHARS.length())));
		return b.toString();
	}

	static byte[] png(String code, Random random) throws IOException {
		System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(90, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(236, 242, 250));
		g.fillRect(0, 0, 90, 32);
		g.setStroke(new BasicStroke(1.2f));
		for (int k = 0; k < 6; k++) {
			g.setColor(new Color(120 + random.nextInt(100), 120 + random.nextInt(100), 120 + random.nextInt(100)));
			g.drawLine(random.nextInt(90), random.nextInt(32), random.nextInt(90), random.nextInt(32));
		}
		g.setFont(new Font("DejaVu Sans", Font.BOLD, 22));
		for (int k = 0; k < code.length(); k++) {
			double angle = (random.nextDouble() - 0.5) * 0.6;
			int x = 6 + k * 21, y = 24 + random.nextInt(4) - 2;
			g.setColor(new Color(random.nextInt(110), random.nextInt(110), 60 + random.nextInt(120)));
			g.rotate(angle, x + 8, y - 8);
			g.drawString(String.valueOf(code.charAt(k)), x, y);
			g.rotate(-angle, x + 8, y - 8);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
