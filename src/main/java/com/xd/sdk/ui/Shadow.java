package com.xd.sdk.ui;

/**
 * 阴影
 */
public interface Shadow {
	/**
	 * 设置阴影大小。
	 *
	 * @param shadowRadius 阴影大小
	 * @return 当前阴影
	 */
	Shadow setShadowRadius(float shadowRadius);

	/**
	 * 设置阴影大小。
	 *
	 * @param unit         单位
	 * @param shadowRadius 阴影大小
	 * @return 当前阴影
	 */
	Shadow setShadowRadius(int unit, float shadowRadius);

	/**
	 * 设置阴影颜色。
	 *
	 * @param shadowColor 阴影颜色
	 * @return 当前阴影
	 */
	Shadow setShadowColor(int shadowColor);

	/**
	 * 设置阴影颜色资源Id。
	 *
	 * @param shadowColorId 阴影颜色资源Id
	 * @return 当前阴影
	 */
	Shadow setShadowColorRes(int shadowColorId);

	/**
	 * 设置阴影模糊半径。
	 *
	 * @param blurRadius 模糊半径
	 * @return 当前阴影
	 */
	Shadow setBlurRadius(float blurRadius);

	/**
	 * 设置阴影模糊半径。
	 *
	 * @param unit       单位
	 * @param blurRadius 模糊半径
	 * @return 当前阴影
	 */
	Shadow setBlurRadius(int unit, float blurRadius);

	/**
	 * 设置阴影在x轴方向偏移量。
	 *
	 * @param xOffset x轴偏移量
	 * @return 当前阴影
	 */
	Shadow setXOffset(float xOffset);

	/**
	 * 设置阴影在x轴方向偏移量。
	 *
	 * @param unit    单位
	 * @param xOffset x轴偏移量
	 * @return 当前阴影
	 */
	Shadow setXOffset(int unit, float xOffset);

	/**
	 * 设置阴影在y轴方向偏移量。
	 *
	 * @param yOffset y轴偏移量
	 * @return 当前阴影
	 */
	Shadow setYOffset(float yOffset);

	/**
	 * 设置阴影在y轴方向偏移量。
	 *
	 * @param unit    单位
	 * @param yOffset y轴偏移量
	 * @return 当前阴影
	 */
	Shadow setYOffset(int unit, float yOffset);

	/**
	 * 提交阴影。
	 */
	void commit();
}
