/*
 * An IntentService that asks the server for a patch matching this build's version, base id,
 * applied patch id and flavor, then downloads it under files/patch. A file already present under
 * that patch id is not fetched again. Every failure is logged and ends the run.
 */
package com.lormevio.accounting.tinker.service;

import android.app.IntentService;
import android.content.Intent;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.PatchInfo;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Asks /maintenance/maintenanceByAndroid.go whether a patch exists for this build and saves a
 * newer one as files/patch/&lt;patch_id&gt;.apk. No patch loader is built in, so it is only kept.
 */
public class CheckTinkerPatchService extends IntentService {

    private Logger logger = new Logger();

    public CheckTinkerPatchService() {
        super("CheckTinkerPatchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ApiResponse<PatchInfo> response = JZApp.getJzNetApi()
                    .getMaintenance(AppConfig.APP_VERSION, BaseBuildInfo.TINKER_ID, AppConfig.PATCH_ID, BaseBuildInfo.FLAVOR)
                    .toBlocking().first();
            PatchInfo patch = response.getResult();
            // An unsuccessful answer, no result or no URL all mean there is no patch.
            if (!response.isSuccess() || patch == null || patch.getUrl() == null) {
                logger.debug("no patch: %s", response.getDesc());
                return;
            }
            File file = new File(new File(getFilesDir(), "patch"), patch.getPatchId() + ".apk");
            // The patch id names the file, so an existing file means this patch was already
            // downloaded.
            if (file.isFile()) {
                return;
            }
            // Creates files/patch on the first download.
            file.getParentFile().mkdirs();
            InputStream in = new URL(patch.getUrl()).openStream();
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                // Both streams are closed even if the copy throws.
                AppUtils.closeQuietly(in);
                AppUtils.closeQuietly(out);
            }
            logger.info("patch %s saved", patch.getPatchId());
        } catch (Exception e) {
            logger.error("check patch failed", e);
        }
    }
}
