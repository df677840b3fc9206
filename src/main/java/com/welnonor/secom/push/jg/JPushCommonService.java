package com.welnonor.secom.push.jg;

import cn.jpush.android.service.JCommonService;

/**
 * jpush服务
 */
public class JPushCommonService extends JCommonService {

}
