package com.xforceplus.tower.storage.model;

import com.xforceplus.tower.file.client.model.Policy;

import java.io.InputStream;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

/**
 * 替身（stand-in）：tower 文件服务的上传请求，文件来自 file 或 inputStream。
 */
@Data
public class UploadFileRequest {

    private String appId;

    private Long tenantId;

    private Long userId;

    private String fileName;

    private String filePath;

    private Policy policy;

    private int expires;

    private boolean overwrite;

    private MultipartFile file;

    private InputStream inputStream;
}
