/*
 * Spring component that wraps the tower StorageFactory to upload strings as files, read them back
 * as text, delete them, and build date-based paths for them. Upload and download pass tenant and
 * user id 0 to the storage service whatever tenantId the caller gives. Delete passes the caller's
 * tenant id through.
 */
package com.galsarex.message.common;

import com.xforceplus.tower.file.client.model.Policy;
import com.xforceplus.tower.storage.StorageFactory;
import com.xforceplus.tower.storage.model.UploadFileRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OssUtils {

    private static final Logger log = LoggerFactory.getLogger(OssUtils.class);

    @Autowired
    private StorageFactory storageFactory;

    /**
     * Returns the file id from the storage service. Any failure is logged and rethrown wrapped in
     * a RuntimeException, so callers handle no checked exception. The string becomes bytes in the
     * platform default charset, the same charset queryDataFromOss reads with.
     */
    public Long uploadData(String data, long tenantId, String filePath) {
        try {
            UploadFileRequest uploadFileRequest = new UploadFileRequest();
            uploadFileRequest.setAppId("message-center");
            uploadFileRequest.setExpires(100);
            uploadFileRequest.setInputStream(new ByteArrayInputStream(data.getBytes()));
            uploadFileRequest.setFileName("data");
            uploadFileRequest.setPolicy(Policy.PRIVATE_POLICY);
            uploadFileRequest.setTenantId(0L);
            uploadFileRequest.setUserId(0L);
            // With overwrite on, a second upload to the same filePath replaces the first instead
            // of failing.
            uploadFileRequest.setOverwrite(true);
            uploadFileRequest.setFilePath(filePath);
            return storageFactory.uploadByInputStream(uploadFileRequest);
        } catch (Exception e) {
            log.error("Failed to upload file!", e);
            throw new RuntimeException(e);
        }
    }

    public void deleteObject(long tenantId, long fileId) {
        storageFactory.deleteFile(tenantId, fileId);
    }

    /**
     * Reads the whole file and rejoins its lines with the system line separator, so the original
     * line endings and any trailing newline are not kept. For example, "a\r\nb\n" comes back as a,
     * separator, b. Both streams are closed on return or on error.
     */
    public String queryDataFromOss(Long tenantId, Long fileId) throws IOException {
        try (InputStream in = storageFactory.downloadInputStream(0L, 0L, fileId, null);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            return reader.lines().collect(Collectors.joining(System.lineSeparator()));
        }
    }

    /**
     * Builds year/month/day/tenant/txId from today's local date with no zero padding. For example,
     * the 5th of month 3 in year Y, with tenant 42 and txId abc, gives Y/3/5/42/abc.
     */
    public String createPath(long tenantId, String txId) {
        LocalDate now = LocalDate.now();
        return now.getYear() + "/" + now.getMonthValue() + "/" + now.getDayOfMonth() + "/" + tenantId + "/" + txId;
    }
}
