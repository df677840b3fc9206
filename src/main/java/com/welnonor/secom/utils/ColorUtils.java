/*
 * Colours text as a gradient. Shuffling five framework holo colour resources picks a start and an
 * end colour, and each character gets its own foreground span that blends from the first toward
 * the second.
 */
package com.welnonor.secom.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.Random;

public class ColorUtils {

	private static int[] colors = new int[] {
			android.R.color.holo_orange_light, android.R.color.holo_blue_light,
			android.R.color.holo_green_light, android.R.color.holo_red_light,
			android.R.color.holo_blue_bright };

	/**
	 * Fisher-Yates shuffle done in place on the shared static array, which is also what gets
	 * returned. The XOR swap is skipped when both indices match, because XORing a slot with itself
	 * would zero it.
	 */
	public static int[] getRandomColors() {
		Random random = new Random();
		int len = colors.length; // 随机颜色数组长度
		for (int i = 0; i < colors.length; i++) {
			int num1 = len - 1;
			int num2 = random.nextInt(len);
			if (num2 != num1) {
				colors[num2] = colors[num2] ^ colors[num1];
				colors[num1] = colors[num2] ^ colors[num1];
				colors[num2] = colors[num2] ^ colors[num1];
			}
			len--;
		}
		return colors;
	}

	/*
	 * 设置渐变色文本
	 */
	public static SpannableStringBuilder shadeColorText(Context context,
			CharSequence text) {
		// Only the first two shuffled entries are used, so any ordered pair of distinct colours
		// can come out.
		int[] RandomColors = getRandomColors();
		int startColor = context.getResources().getColor(RandomColors[0]);
		int endColor = context.getResources().getColor(RandomColors[1]);
		int startRed = Color.red(startColor);
		int startGreen = Color.green(startColor);
		int startblue = Color.blue(startColor);
		int endRed = Color.red(endColor);
		int endBlue = Color.blue(endColor);
		int endGreen = Color.green(endColor);

		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		int len = builder.length();

		for (int i = 0; i < len; i++) {
			// With startRed 0, endRed 255 and len 4, red runs 0, 63, 127, 191. The last character
			// stops short of endRed. Empty text adds no spans.
			int red = (int) (startRed + (endRed - startRed) * i / len + 0.5);
			int green = (int) (startGreen
					+ (endGreen - startGreen) * i / len + 0.5);
			int blue = (int) (startblue + (endBlue - startblue) * i / len + 0.5);
			int color = Color.argb(255, red, green, blue);
			ForegroundColorSpan span = new ForegroundColorSpan(color);
			builder.setSpan(span, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
