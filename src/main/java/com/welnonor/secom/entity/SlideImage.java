/*
 * Models one image slide, filled from JSON through Gson or built by hand. Two static builders give
 * fixed lists: three sample slides, each with an image and a target url, and a single default
 * slide that has only an image.
 */
package com.welnonor.secom.entity;

import com.google.gson.annotations.SerializedName;
import com.lyx.frame.annotation.ImageUrl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SlideImage  implements Serializable {

    /**
     * Annotated with ImageUrl from the lyx frame library; Gson reads this field under its plain
     * field name.
     */
    @ImageUrl
    private String image;
    /**
     * Gson maps the JSON key "imageno" onto this field, so the JSON key stays all lowercase while
     * the field is camel-case.
     */
    @SerializedName("imageno")
    private String imageNo;
    private boolean enabled;
    private String format;
    private String url;

    /**
     * Leaves enabled false and format null on every sample, since only image and url are set.
     */
    public static List<SlideImage> getTestSlideList(){
        List<SlideImage> list = new ArrayList();
        SlideImage slideImage1 = new SlideImage();
        slideImage1.setImage("http://img2.imgtn.bdimg.com/it/u=1623199316,3044920642&fm=27&gp=0.jpg");
        slideImage1.setUrl("http://www.stdaily.com/rgzn/duihua/2017-10/15/content_583857.shtml");
        SlideImage slideImage2 = new SlideImage();
        slideImage2.setImage("http://img.damuzzz.com/file/upload/201405/27/16-41-27-39-1.jpg");
        slideImage2.setUrl("http://www.stdaily.com/rgzn/duihua/2017-10/15/content_583857.shtml");
        SlideImage slideImage3 = new SlideImage();
        slideImage3.setImage("https://ss0.bdstatic.com/70cFvHSh_Q1YnxGkpoWK1HF6hhy/it/u=1802555014,204234422&fm=27&gp=0.jpg");
        slideImage3.setUrl("https://baike.baidu.com/item/%E6%97%BA%E8%B4%A2/7483638?fr=aladdin");
        list.add(slideImage1);
        list.add(slideImage2);
        list.add(slideImage3);
        return list;
    }

    public static List<SlideImage> getDefaultSlideList(){
        List<SlideImage> list = new ArrayList();
        SlideImage slideImage1 = new SlideImage();
        // The image is a res: URI into this app's package and no url is set, so the slide has no
        // link target.
        slideImage1.setImage("res://com.welnonor.secom/2131493034");
        list.add(slideImage1);
        return list;
    }

    /**
     * The accessor names use a lowercase "no", unlike the field name.
     */
    public String getImageno() {
        return imageNo;
    }

    public void setImageno(String imageno) {
        this.imageNo = imageno;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Prints every field, and null fields appear as the word null.
     */
    @Override
    public String toString() {
        return "SlideImage{" +
                "imageNo='" + imageNo + '\'' +
                ", image='" + image + '\'' +
                ", enabled=" + enabled +
                ", format='" + format + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
