// Stand-in for the host framework's captcha image servlet (/captcha, shown on the sign-in page): makes a
// random text, keeps it in the session under the attribute CaptchaUtil checks and answers it drawn as a
// PNG image (java.awt, headless).
package com.manageengine.ads.fw.captcha;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CaptchaServlet extends HttpServlet
{
	private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 5; i++)
		{
			text.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		}
		request.getSession().setAttribute(CaptchaUtil.SESSION_ATTRIBUTE, text.toString());
		BufferedImage image = new BufferedImage(100, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, 100, 30);
		graphics.setColor(Color.BLACK);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		graphics.drawString(text.toString(), 10, 22);
		graphics.dispose();
		response.setContentType("image/png");
		response.setHeader("Cache-Control", "no-store");
		ImageIO.write(image, "png", response.getOutputStream());
	}
}
