// Stand-in for the device SDK's resource downloads, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import cn.com.broadlink.sdk.result.controller.BLDownloadScriptResult;
import cn.com.broadlink.sdk.result.controller.BLDownloadUIResult;
import cn.com.broadlink.sdk.result.controller.BLProfileStringResult;
import cn.com.broadlink.sdk.result.controller.BLQueryResoureVersionResult;
import cn.com.broadlink.sdk.result.controller.BLResourceVersion;

/**
 * Control scripts and device UIs. Their versions and the products' profiles come from the
 * simulated-devices file; a download writes a script file (let/script/<pid>.script, JSON
 * {"pid","version","profile"}) or a UI folder (let/ui/<pid>/index.html, the device's page, and params.html,
 * its command page for scenes; both load ../cordova.js)
 * under the SDK folder. A profile is read back from the downloaded script.
 */
final class SimFiles {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private SimFiles() {
    }

    static File scriptFile(String pid) {
        return new File(new File(BLLet.root(), "script"), pid + ".script");
    }

    static File uiRoot() {
        return new File(BLLet.root(), "ui");
    }

    /** kind 0 = script, 1 = UI; a single unknown pid is an error, a list just leaves it out. */
    static BLQueryResoureVersionResult versions(List<String> pids, int kind, boolean single) {
        SimLan.ensureLoaded();
        BLQueryResoureVersionResult result = new BLQueryResoureVersionResult();
        for (String pid : pids) {
            String version = version(pid, kind);
            if (version != null) {
                result.getVersions().add(new BLResourceVersion(pid, version));
            }
        }
        if (single && result.getVersions().isEmpty()) {
            result.fill(SimControl.ERR_NOT_FOUND, "no resource for this product");
        } else {
            result.fill(0, "success");
        }
        return result;
    }

    private static synchronized String version(String pid, int kind) {
        SimLan.ensureLoaded();
        String[] res = pid == null ? null : SimLan.RESOURCES.get(pid);
        return res == null ? null : res[kind];
    }

    static BLDownloadScriptResult downloadScript(String pid) {
        BLDownloadScriptResult result = new BLDownloadScriptResult();
        String version = version(pid, 0);
        if (version == null) {
            result.fill(SimControl.ERR_NOT_FOUND, "no script for this product");
            return result;
        }
        File file = scriptFile(pid);
        JSONObject script = new JSONObject(true);
        script.put("pid", pid);
        script.put("version", version);
        script.put("profile", version(pid, 2) == null ? null : JSON.parse(version(pid, 2), Feature.OrderedField));
        try {
            write(file, (script.toJSONString() + "\n").getBytes(UTF8));
        } catch (IOException e) {
            result.fill(SimControl.ERR_PARAM, "cannot write " + file);
            return result;
        }
        result.setSavePath(file.getAbsolutePath());
        result.fill(0, "success");
        return result;
    }

    static BLDownloadUIResult downloadUI(String pid) {
        BLDownloadUIResult result = new BLDownloadUIResult();
        String version = version(pid, 1);
        if (version == null) {
            result.fill(SimControl.ERR_NOT_FOUND, "no UI for this product");
            return result;
        }
        File folder = new File(uiRoot(), pid);
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><script src=\"../cordova.js\"></script></head>\n"
                + "<body data-pid=\"" + pid + "\" data-version=\"" + version + "\"></body></html>\n";
        try {
            write(new File(folder, "index.html"), html.getBytes(UTF8));
            write(new File(folder, "params.html"), html.getBytes(UTF8));
        } catch (IOException e) {
            result.fill(SimControl.ERR_PARAM, "cannot write " + folder);
            return result;
        }
        result.setSavePath(folder.getAbsolutePath());
        result.fill(0, "success");
        return result;
    }

    /** The profile kept in the product's downloaded script. */
    static BLProfileStringResult profile(String pid) {
        BLProfileStringResult result = new BLProfileStringResult();
        File file = pid == null ? null : scriptFile(pid);
        if (file == null || !file.isFile()) {
            result.fill(SimControl.ERR_NOT_FOUND, "script not downloaded");
            return result;
        }
        try {
            JSONObject script = JSON.parseObject(new String(read(file), UTF8), Feature.OrderedField);
            if (script.get("profile") == null) {
                result.fill(SimControl.ERR_NOT_FOUND, "script has no profile");
                return result;
            }
            result.setProfile(JSON.toJSONString(script.get("profile")));
        } catch (Exception e) {
            result.fill(SimControl.ERR_PARAM, "unreadable script");
            return result;
        }
        result.fill(0, "success");
        return result;
    }

    /** Writes beside the file, then puts it in place, so a reader meanwhile sees the whole old or new file. */
    static void write(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File part = File.createTempFile(file.getName(), ".part", parent);
        FileOutputStream out = new FileOutputStream(part);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("cannot write " + file);
        }
    }

    static byte[] read(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
