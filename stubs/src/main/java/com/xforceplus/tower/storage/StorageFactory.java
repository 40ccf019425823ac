package com.xforceplus.tower.storage;

import com.xforceplus.tower.storage.model.UploadFileRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 替身（stand-in）：tower 文件服务 SDK。文件保存在本地文件夹 tower.storage.dir 下（每个文件一个以文件ID命名的子目录），
 * 公共地址 tower.storage.public-url + /tower/files/{fileId}/{fileName} 由本程序自身提供下载。
 */
@RequestMapping("/tower/files")
public class StorageFactory {

    private static final AtomicLong LAST_ID = new AtomicLong();

    @Value("${tower.storage.dir:${java.io.tmpdir}/tower-files}")
    private String dir;

    @Value("${tower.storage.public-url:http://127.0.0.1:${server.port:8080}}")
    private String publicUrl;

    public Long uploadFile(UploadFileRequest request) {
        try (InputStream in = request.getFile().getInputStream()) {
            return save(in, request.getFileName());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Long uploadByInputStream(UploadFileRequest request) {
        try (InputStream in = request.getInputStream()) {
            return save(in, request.getFileName());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream downloadInputStream(Long appId, Long tenantId, Long fileId, String version) throws IOException {
        return Files.newInputStream(file(fileId));
    }

    public void deleteFile(long tenantId, long fileId) {
        try {
            Path path = file(fileId);
            Files.delete(path);
            Files.delete(path.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getPublicFileUrl(Long appId, Long tenantId, Long fileId) {
        String name = file(fileId).getFileName().toString();
        return publicUrl + "/tower/files/" + fileId + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @GetMapping("/{fileId}/{fileName}")
    @ResponseBody
    public ResponseEntity<Resource> download(@PathVariable("fileId") Long fileId, @PathVariable("fileName") String fileName) {
        Path path = Paths.get(dir, String.valueOf(fileId), fileName);
        if (!Files.isRegularFile(path)) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(new FileSystemResource(path));
    }

    private Long save(InputStream in, String fileName) throws IOException {
        long id = LAST_ID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
        Path folder = Files.createDirectories(Paths.get(dir, String.valueOf(id)));
        Files.copy(in, folder.resolve(Paths.get(fileName).getFileName()));
        return id;
    }

    private Path file(Long fileId) {
        try (Stream<Path> files = Files.list(Paths.get(dir, String.valueOf(fileId)))) {
            return files.findFirst().orElseThrow(() -> new IllegalArgumentException("文件不存在: " + fileId));
        } catch (IOException e) {
            throw new IllegalArgumentException("文件不存在: " + fileId, e);
        }
    }
}
