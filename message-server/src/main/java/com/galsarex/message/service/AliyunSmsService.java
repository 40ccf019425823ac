/*
 * Executes an Aliyun CommonRequest with a caller-supplied access key pair and returns the
 * CommonResponse.
 */
package com.galsarex.message.service;

import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;

public interface AliyunSmsService {

    CommonResponse handleRequest(String accessKeyId, String accessKeySecret, CommonRequest request);
}
