package com.welnonor.secom.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 轮播图信息
 */
public class SlideInfo implements Serializable {
	private Map<String, SlideImage> slideshow_dataset; // 轮播图列表

	public Map<String, SlideImage> getSlideshow_dataset() {
		return slideshow_dataset;
	}

	public void setSlideshow_dataset(Map<String, SlideImage> slideshow_dataset) {
		this.slideshow_dataset = slideshow_dataset;
	}

	/** 解析出轮播图列表 */
	public List<SlideImage> getSlideImageList() {
		// A null map gives an empty list rather than null, so callers can iterate without checks.
		List<SlideImage> slideList = new ArrayList<>();
		Map<String, SlideImage> slideshowDataset = getSlideshow_dataset();
		if (slideshowDataset != null) {
			// The order follows the map's own key iteration order, and each stored value goes in
			// as is, including any null.
			for (String key : slideshowDataset.keySet()) {
				slideList.add(slideshowDataset.get(key));
			}
		}
		return slideList;
	}

	/** 测试轮播图列表 */
	public static List<SlideImage> getTestSlideList() {
		List<SlideImage> testList = new ArrayList<>();
		SlideImage testSlide1 = new SlideImage();
		testSlide1.setImage("http://img2.imgtn.bdimg.com/it/u=1623199316,3044920642&fm=27&gp=0.jpg");
		testSlide1.setUrl("http://www.stdaily.com/rgzn/duihua/2017-10/15/content_583857.shtml");
		SlideImage testSlide2 = new SlideImage();
		testSlide2.setImage("http://img.damuzzz.com/file/upload/201405/27/16-41-27-39-1.jpg");
		testSlide2.setUrl("http://www.stdaily.com/rgzn/duihua/2017-10/15/content_583857.shtml");
		SlideImage testSlide3 = new SlideImage();
		testSlide3.setImage("https://ss0.bdstatic.com/70cFvHSh_Q1YnxGkpoWK1HF6hhy/it/u=1802555014,204234422&fm=27&gp=0.jpg");
		testSlide3.setUrl("https://baike.baidu.com/item/%E6%97%BA%E8%B4%A2/7483638?fr=aladdin");
		// The three slides are added in creation order, and the first two open the same page.
		testList.add(testSlide1);
		testList.add(testSlide2);
		testList.add(testSlide3);
		return testList;
	}

	/** 默认轮播图列表 */
	public static List<SlideImage> getDefaultSlideList() {
		List<SlideImage> testList = new ArrayList<>();
		SlideImage testSlide1 = new SlideImage();
		testSlide1.setImage("res://com.welnonor.secom/2131493034");
		testList.add(testSlide1);
		return testList;
	}

}
