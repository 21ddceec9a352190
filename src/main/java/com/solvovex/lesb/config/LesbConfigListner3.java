/*
 * Loads the dwlesbConfig.properties settings when the plug-in's addContent is called and passes
 * them on to LesbConfigListener.loadLesbConfig. It tries three sources in order: a "dwconf" +
 * GlobalNames.WEB_APP folder relative to the working directory, then the working directory itself,
 * then the /WEB-INF resource of the web application. The first source that exists is the only one
 * read. If anything in that chain throws, the catch block retries the WEB-INF resource. If no
 * stream can be had, the method returns without calling loadLesbConfig.
 */
package com.solvovex.lesb.config;

import com.solvovex.framework.common.GlobalNames;
import com.solvovex.framework.plugin.AppPlugIn;
import com.solvovex.lesb.servlet.LesbConfigListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletContextEvent;

public class LesbConfigListner3 extends AppPlugIn {
    /**
     * dwlesb配置文件在WEB-INF下的位置
     */
    String CONFIG_LOCATION_PARAM = "/WEB-INF/dwlesbConfig.properties";

    @Override
    public void addContent(ServletContextEvent event, String configName) {
        Properties pro = new Properties();
        String filePath = null;
        try {
            // Both File paths are relative, so they resolve against the JVM's working directory,
            // not the web application's root.
            File configfile = new File("dwconf" + GlobalNames.WEB_APP + "/dwlesbConfig.properties");
            File dwlesbConfigFile = new File("dwlesbConfig.properties");
            if (configfile.exists()) {
                try (InputStream istream = new FileInputStream(configfile)) {
                    if (istream == null) {
                        throw new Exception("获取dwlesbConfig.properties为NULL");
                    } else {
                        filePath = configfile.getAbsolutePath();
                        pro.load(istream);
                    }
                }
            } else if (dwlesbConfigFile.exists()) {
                try (InputStream istream = new FileInputStream(dwlesbConfigFile)) {
                    if (istream == null) {
                        throw new Exception("获取dwlesbConfig.properties为NULL");
                    } else {
                        filePath = dwlesbConfigFile.getAbsolutePath();
                        pro.load(istream);
                    }
                }
            } else {
                // 从WEB-INF下读取配置文件
                URL url = event.getServletContext().getResource(CONFIG_LOCATION_PARAM);
                // getResourceAsStream gives null when the resource is missing, which is the only
                // way this branch ends without loading.
                try (InputStream istream = event.getServletContext().getResourceAsStream(CONFIG_LOCATION_PARAM)) {
                    if (istream == null) {
                        // No file was found anywhere, so loadLesbConfig is skipped entirely and no
                        // configuration is applied.
                        return;

                    } else {
                        // Unlike the file branches, filePath here holds the resource URL text, not
                        // a file system path.
                        filePath = url.toString();
                        pro.load(istream);
                    }
                }
            }

        } catch (Exception e) {

            // Fallback for any failure in the branches above, including a broken file-based load,
            // so the WEB-INF copy is used instead.
            try (InputStream istream = event.getServletContext().getResourceAsStream(CONFIG_LOCATION_PARAM)) {
                // 从WEB-INF下读取配置文件
                URL url = event.getServletContext().getResource(CONFIG_LOCATION_PARAM);
                if (istream == null) {
                    return;

                } else {
                    filePath = url.toString();
                    pro.load(istream);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                // An IOException while reading the fallback also ends the call without passing
                // anything to loadLesbConfig.
                return;
            }

        }
        // filePath names the source that was actually loaded, and pro holds its keys.
        LesbConfigListener.loadLesbConfig(LesbConfigListner3.class, filePath, pro);

    }
}
