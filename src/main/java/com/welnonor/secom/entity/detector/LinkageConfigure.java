/*
 * Wraps a linkage-configuration reply, an err status string and a map from string keys to lists of
 * Configure records, both left null until set.
 */
package com.welnonor.secom.entity.detector;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 获取联动的配置信息
 */
public class LinkageConfigure implements Serializable {
	//error状态
	private String err;
	//配置结果
	private Map<String ,List<Configure>> result;

	public String getErr() {
		return err;
	}

	public void setErr(String err) {
		this.err = err;
	}

	public Map<String, List<Configure>> getResult() {
		return result;
	}

	public void setResult(Map<String, List<Configure>> result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "LinkageConfigure{" +
				"err='" + err + '\'' +
				", result=" + result +
				'}';
	}
}
