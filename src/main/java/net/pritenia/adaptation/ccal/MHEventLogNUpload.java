package net.pritenia.adaptation.ccal;

import java.io.File;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;

import net.pritenia.adaptation.elements.MHEventLog;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.elements.MHUtils;

/**
 * The usage log and its upload: once a batch of events is written, the log goes to the usage-log
 * URL of the stored credentials (Basic authentication with its login) and starts again empty.
 * Without such a URL the log only grows on disk.
 */
public class MHEventLogNUpload extends MHEventLog {
	private static MHUserAuthentication.EventLogInfo iInfo = null;

	private MHEventLogNUpload(String aDirPath, String aUserId) {
		super(aDirPath, aUserId);
	}

	public static void start(String aDirPath) {
		if (exists())
			return;
		iInfo = MHUserAuthentication.getEventLogInfoFromCredentials();
		new MHEventLogNUpload(aDirPath, iInfo == null ? null : iInfo.iUserId);
	}

	@Override
	protected void done() {
		MHUserAuthentication.EventLogInfo info = iInfo;
		if (info == null || info.iUrl == null || iMHWorker == null)
			return;
		try {
			HttpPost req = MHHttpClient.openPOST(info.iUrl);
			if (info.iUserName != null)
				req.addHeader(BasicScheme.authenticate(
						new UsernamePasswordCredentials(info.iUserName, MHUtils.emptyIfnull(info.iPassword)), "UTF-8", false));
			String path = iMHWorker.filePathName();
			MHHttpClient.uploadFilePOST(req, path, MHUtils.MHString.lastPathComponent(path), "file");
			iMHWorker.iOut.close();
			new File(path).delete();
			iMHWorker.openStream();
		} catch (Exception e) {
			MHHttpErrorHandler.handleException(e, info.iUrl);
		}
	}
}
