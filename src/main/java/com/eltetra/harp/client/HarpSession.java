package com.eltetra.harp.client;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ObjectParser;
import com.eltetra.harp.client.dto.ContentDigestDTO;
import com.eltetra.harp.client.dto.HARPAccount;
import com.eltetra.harp.client.dto.HARPFile;
import com.eltetra.harp.client.dto.HARPFileHeaders;
import com.eltetra.harp.client.dto.HARPFileIdentifier;
import com.eltetra.harp.client.dto.HARPFileProcessingInfo;
import com.eltetra.harp.client.dto.HARPFileProperties;
import com.eltetra.harp.client.dto.HARPFileRecord;
import com.eltetra.harp.client.dto.HARPImportResult;
import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.dto.HARPProjectInfo;
import com.eltetra.harp.client.utils.MD5Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;

/**
 * Represents a client session on the HARP server. Note that this class
 * maintains cookie-based authentication information that is tied to the
 * server.
 *
 */
public class HarpSession implements Closeable {

	/**
	 * Filename must not exist already.
	 */
	public static final int NO_OVERWRITE = 0x0001;

	/**
	 * If the file is a zip archive, do not extract it; store the archive
	 * itself.
	 */
	public static final int NO_EXTRACT_ZIP = 0x0002;

	/**
	 * Do not attempt to create directories that do not exist.
	 */
	public static final int NO_MKDIRS = 0x0004;

	/**
	 * If this flag is set, the server reprocesses the file and any file that
	 * is affected by it.
	 */
	public static final int REPROCESS = 0x0008;
	
	/**
	 * If this flag is set, then the metadata entries driving this operation
	 * will be added to the item's existing metadata (where appropriate),
	 * instead of replacing existing metadata entries with the same name
	 */
	public static final int MERGE_METADATA = 0x0010;
	
	/**
	 * If this flag is set, then only the metadata entries given in this
	 * operation will be changed; for all metadata entries that are 
	 * not given in this operation, no changes will be made.
	 */
	public static final int KEEP_MISSING_METADATA = 0x0020;
	
	/**
	 * If this flag is set, the server is asked to delete the search index.
	 * <b>Use with caution.</b>
	 */
	public static final int DELETE_SEARCH_INDEX = 0x0040;
	/**
	 * The base URL for all HARP requests.
	 */
	private final String baseUrl;

	private final HttpRequestFactory requestFactory;
	private boolean isAuthenticated = false;

	/**
	 * Static instance of the JSON factory and parser we use for processing all
	 * requests.
	 */
	private static final GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

	private static final ObjectParser jsonParser = jsonFactory.createJsonObjectParser();

	private final HttpInterface http = new HttpInterface();

	private HarpSessionMonitor monitor = HarpSessionMonitor.DEFAULT;

	/**
	 * HTTP headers that are applied to all requests made using this session.
	 */
	private HttpHeaders httpHeaders = new HttpHeaders().setUserAgent(DEFAULT_USER_AGENT);

	/**
	 * The default user agent string.
	 */
	public static final String DEFAULT_USER_AGENT = String.format("Titania Delivery Client v%s (build %s)",
			Version.CLIENT_VERSION.getVersion(), Version.CLIENT_VERSION.getBuildnum());

	/**
	 * Creates a client session that will talk to the given service endpoint. The URL
	 * must correspond to a Titania Delivery server installation. This object does not connect immediately
	 * to the remote server.
	 *
	 * @param baseUrl
	 */
	public HarpSession(String baseUrl) {
		this(new HarpSessionConfiguration(baseUrl));
	}

	protected static HttpClient newHttpClient(HarpSessionConfiguration configuration) {
		HttpClientBuilder clientBuilder = configureClientBuilder(configuration.isIgnoreUntrustedCerts());

		HttpClient httpClient = clientBuilder.build();

		return httpClient;
	}

	private static HttpClientBuilder configureClientBuilder(boolean isIgnoreUntrustedCerts) {
		PoolingHttpClientConnectionManager cm = configureConnectionManager(isIgnoreUntrustedCerts);

		ConnectionConfig.Builder conConfig = ConnectionConfig.custom();
		// Sets an 8 KiB socket buffer for each pooled connection.
		conConfig.setBufferSize(8192);

		RequestConfig.Builder rConfig = RequestConfig.custom();
		rConfig.setCookieSpec("standard").setCircularRedirectsAllowed(true);

		HttpClientBuilder clientBuilder = HttpClients.custom()
				.setDefaultRequestConfig(rConfig.build())
				.setDefaultConnectionConfig(conConfig.build())				
				.setConnectionManager(cm)
				.setRedirectStrategy(new LaxRedirectStrategy()); // <-- also follows redirects for POST

		return clientBuilder;
	}

	private static PoolingHttpClientConnectionManager configureConnectionManager(boolean isIgnoreUntrustedCerts) {

		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
		
		//use the default SSL context unless untrusted certificates are ignored; the socket factory
		//must be registered here, since the client builder ignores its own SSL context once a
		//connection manager is set
		try {
			SSLConnectionSocketFactory sslSocketFactory = isIgnoreUntrustedCerts
					? new SSLConnectionSocketFactory(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE)
							.build(), NoopHostnameVerifier.INSTANCE) //ignore certificates
					: new SSLConnectionSocketFactory(SSLContexts.createDefault());
			Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.register("https", sslSocketFactory).build();

			cm = new PoolingHttpClientConnectionManager(registry);
		} catch (Exception ex) {
			String msg = formatExceptionMsg(ex);
			System.out.println(msg);
		}

		// Increase max total connection to 200
		cm.setMaxTotal(200);
		// Increase default max connection per route to 200
		cm.setDefaultMaxPerRoute(200);
		// Don't check connections for validity before use
		cm.setValidateAfterInactivity(-1);
		return cm;
	}

	/**
	 * Creates a new session with the given configuration
	 * @param configuration
	 */
	public HarpSession(HarpSessionConfiguration configuration) {
		// Append slash as necessary to URL
		String baseUrl = configuration.getUrl();
		// Forces a trailing slash so buildUrl can append relative paths directly.
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl : String.format("%s/", baseUrl);

		HttpClient client = configuration.getHttpClient();
		if (client == null) {
			client = newHttpClient(configuration);
		}

		HttpTransport transport = new ApacheHttpTransport(client);
		requestFactory = transport.createRequestFactory(request -> {
			// Redirects are not followed (the transport also turns them off for each request), so
			// login can inspect the 302 Location header directly.
			request.setFollowRedirects(false);
			request.setConnectTimeout(configuration.getConnectionTimeout());
			request.setReadTimeout(configuration.getRequestTimeout());
			// Errors come back as ordinary responses, so callers inspect status codes themselves.
			// HttpResponseException is then not raised for error status codes; getFile and
			// getFileHeaders raise it themselves for a 404, so their catch blocks return null.
			request.setThrowExceptionOnExecuteError(false);
		});
	}

	/**
	 * Assigns a monitoring object that will be called with low-level HTTP
	 * communication information. Use a monitor to debug low-level
	 * communication problems.
	 *
	 * @param monitor
	 */
	public void setMonitor(HarpSessionMonitor monitor) {
		// A null monitor falls back to DEFAULT, so later monitor calls never have to check for
		// null.
		this.monitor = monitor != null ? monitor : HarpSessionMonitor.DEFAULT;
	}

	/**
	 * Returns the monitor currently assigned to this session.
	 *
	 * @return
	 */
	public HarpSessionMonitor getMonitor() {
		return monitor;
	}

	/**
	 * Returns true if this session has successfully authenticated against the
	 * server.
	 *
	 * @return
	 */
	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	/**
	 * Returns the base URL of the service.
	 *
	 * @return
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Returns the low-level HTTP interface class that is used for carrying out
	 * HARP requests.
	 *
	 * @return
	 */
	public HttpInterface getHttpInterface() {
		return http;
	}

	/**
	 * Attempts to log in to the server using the given user name and password.
	 * Throws an IOException if the login was unsuccessful.
	 *
	 * @param user
	 * @param password
	 * @return
	 * @throws IOException
	 */
	public boolean login(String user, String password) throws IOException {
		HttpResponse resp = http.post("j_spring_security_check", "j_username", user, "j_password", password, "api",
				"true");
		try {
			// A successful form login answers with a 302 to the home page; any other redirect
			// target means the credentials were rejected. A plain 200 is also accepted.
			if (resp.getStatusCode() == 302) {
				String location = resp.getHeaders().getLocation();
				if (!StringUtils.endsWith(location, "/ui/home"))
					throw new IOException("Login failed.");
			} else if (resp.getStatusCode() != 200)
				throw new IOException("Login failed.");

			// All Set-Cookie values are joined with ';' into one Cookie header. Attributes such as
			// Path are included as sent.
			String cookieVal = resp.getHeaders().getHeaderStringValues("Set-Cookie").stream()
					.collect(Collectors.joining(";"));
			httpHeaders.setCookie(cookieVal);

			// The flag is set only after the cookie is stored, so logout and close act only on
			// sessions that reached this point.
			isAuthenticated = true;
			return true;
		} finally {
			// The response is released on success and on failure alike.
			resp.disconnect();
		}
	}

	/**
	 * Logs out of the server if logged in. If the session is not logged in,
	 * this method will return immediately.
	 *
	 * @throws IOException
	 */
	public void logout() throws IOException {
		// Logout is sent only when a login succeeded, so closing a session that never logged in
		// makes no request.
		if (isAuthenticated) {
			http.get("j_spring_security_logout", "api", "true").disconnect();
			isAuthenticated = false;
		}
	}

	/**
	 * Returns normally if the server is reachable and available.
	 *
	 * @throws IOException
	 */
	public void ping() throws IOException {
		HttpResponse res = http.get("public/ping.do");
		try {
			if (!res.isSuccessStatusCode())
				throw new HttpResponseException(res);
		} finally {
			res.disconnect();
		}
	}

	/**
	 * Returns the file contents of the selected file.
	 *
	 * @param projectKey
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public HARPFile getFile(String projectKey, String path) throws IOException {
		HttpResponse res = null;
		try {
			res = http.get(String.format("content/%s%s", projectKey, encodePath(path)));
			if (res.getStatusCode() == 404)
				throw new HttpResponseException(res);
			return new HARPFile(res, FilenameUtils.getName(path));

		} 
		catch (HttpResponseException e) {
			// A missing file yields null instead of an exception.
			if(e.getStatusCode()==404) {
				String msg = String.format("404: File not found exception '%s'", path);
				System.out.println(msg);
				return null;
			}
			else
				throw e;
		}
		finally {
			if (res != null)
				res.disconnect();
		}
	}

	/**
	 * Downloads the given project as a zip file and returns a file handle for
	 * it.
	 *
	 * @param projectKey
	 * @return
	 * @throws IOException
	 */
	public File downloadProjectAsZip(String projectKey) throws IOException {
		HttpResponse res = null;
		try {
			
			res = http.get(String.format("content/%s/", projectKey), "asZip", "true"); 
			// An error answer, such as a missing or forbidden project, is raised, not saved.
			if (!res.isSuccessStatusCode())
				throw new HttpResponseException(res);

			// The temp file is left for the caller to delete.
			File f = File.createTempFile(projectKey, ".zip");

			try (InputStream is = res.getContent()) {
				try (FileOutputStream fout = new FileOutputStream(f)) {
					IOUtils.copy(is, fout);
				}
			}

			return f;
		}
		finally {
			if (res != null)
				res.disconnect();
		}
	}

	/**
	 * Downloads an entire folder from the server as a zip file and returns a
	 * handle to the temporary file.
	 *
	 * @param projectKey
	 * @param folderPath
	 * @return
	 * @throws IOException
	 */
	public File downloadFolderAsZip(String projectKey, String folderPath) throws IOException {
		HttpResponse res = null;
		try {
			res = http.get(String.format("content/%s%s", projectKey, folderPath), "asZip", "true"); 
			if (!res.isSuccessStatusCode())
				throw new HttpResponseException(res);

			File f = File.createTempFile(projectKey, ".zip");

			try (InputStream is = res.getContent()) {
				try (FileOutputStream fout = new FileOutputStream(f)) {
					IOUtils.copy(is, fout);
				}
			}

			return f;
		}
		finally {
			if (res != null)
				res.disconnect();
		}
	}
	
	/**
	 * Performs a 'pull': downloads only the given files below the base path
	 * as a zip file and returns a handle to the temporary file.
	 * @param projectKey
	 * @param basePath
	 * @param files
	 * @return
	 * @throws IOException
	 */
	public File pull(String projectKey, String basePath, List<String> files) throws IOException {
		//Normalize base path
		if( "/".equals(basePath)) {
			//the project root is requested without a base path
			basePath = null;
		}
		
		//make sure the basePath has the forward slash
		if(StringUtils.isNotEmpty(basePath) && basePath.charAt(0)!='/')
			basePath = "/" + basePath;

		HttpResponse res = null;
		try {
			// The file list goes as a JSON body; the response is the zip stream, which is copied
			// to a temp file.
			res = http.send("POST", String.format("/rpc/sync/pull/%s%s", projectKey, (StringUtils.isNotBlank(basePath) ? basePath : "")), files, Collections.emptyMap());

			File f = File.createTempFile(projectKey, ".zip");

			try (InputStream is = res.getContent()) {
				try (FileOutputStream fout = new FileOutputStream(f)) {
					IOUtils.copy(is, fout);
				}
			}

			return f;
		}
		finally {
			if (res != null)
				res.disconnect();
		}
	}

	/**
	 * Retrieves the project's content digest.
	 *
	 * @param projectKey
	 * @return
	 * @throws IOException
	 */
	public Map<String, ContentDigestDTO> getProjectDigest(String projectKey) throws IOException {
		return http.get(String.format("rpc/sync/digest/%s/", projectKey),
				new ParameterizedTypeImpl(Map.class, String.class, ContentDigestDTO.class));
	}

	/**
	 * Retrieves the content digest for the given folder.
	 *
	 * @param projectKey
	 * @param folderPath
	 * @return
	 * @throws IOException
	 */
	public Map<String, ContentDigestDTO> getFolderDigest(String projectKey, String folderPath) throws IOException {
		return http.get(String.format("rpc/sync/digest/%s%s", projectKey, encodePath(folderPath)),
				new ParameterizedTypeImpl(Map.class, String.class, ContentDigestDTO.class));
	}

	/**
	 * Downloads the given folder (and its children) to the given directory on
	 * disk. If the given directory does not exist, it will be created. Only
	 * files that do not exist locally, or where the local file is older than
	 * the server file, are downloaded.
	 *
	 * @param projectKey
	 * @param folderPath
	 * @param dir
	 * @param overwrite
	 * @param force
	 * @return the set of filesnames extracted from the zip.
	 * @throws IOException
	 */
	public Collection<String> downloadFolderToDirectory(String projectKey, String folderPath, File dir, boolean overwrite,
			boolean force)
					throws IOException {

		// The directory is created if needed; an existing path that is not a directory is rejected
		// before any request is sent.
		if (!dir.exists() && !dir.mkdirs())
			throw new IOException("Could not create directory.");

		if (!dir.isDirectory())
			throw new IOException("Location is not a directory.");

		HttpResponse res = null;
		try {
			res = http.get(String.format("content/%s%s", projectKey, folderPath), "asZip", "true"); //$NON-NLS-1$
			if (!res.isSuccessStatusCode())
				throw new HttpResponseException(res);
			try (InputStream is = res.getContent()) {
				try (ZipInputStream zin = new ZipInputStream(is)) {
					return unzip(zin, dir, overwrite, force);
				}
			}
		}
		finally {
			if (res != null)
				res.disconnect();
		}
	}

	/**
	 * Downloads the given project (and its children) to the given directory on
	 * disk. If the given directory does not exist, it will be created. Only
	 * files that do not exist locally, or where the local file is older than
	 * the server file, are downloaded.
	 *
	 * @param projectKey
	 * @param dir
	 * @param overwrite
	 * @param force
	 * @return the set of filesnames extracted from the zip.
	 * @throws IOException
	 */
	public Collection<String> downloadProjectToDirectory(String projectKey, File dir, boolean overwrite, boolean force)
			throws IOException {

		if (!dir.exists() && !dir.mkdirs())
			throw new IOException("Could not create directory.");

		if (!dir.isDirectory())
			throw new IOException("Location is not a directory.");

		HttpResponse res = null;
		try {
			res = http.get(String.format("content/%s/", projectKey), "asZip", "true"); //$NON-NLS-1$
			if (!res.isSuccessStatusCode())
				throw new HttpResponseException(res);
			try (InputStream is = res.getContent()) {
				try (ZipInputStream zin = new ZipInputStream(is)) {
					return unzip(zin, dir, overwrite, force);
				}
			}
		}
		finally {
			if (res != null)
				res.disconnect();
		}
	}

	/**
	 * Extracts every entry under dir and returns the set of entry names seen, including skipped,
	 * unchanged and directory entries.
	 */
	private Collection<String> unzip(ZipInputStream zin, File dir, boolean overwrite, boolean force) throws IOException {
		Set<String> extracted = new HashSet<>();
		for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
			try {
				// Duplicate entry names are processed once; the first occurrence wins, and later
				// ones are skipped but still closed.
				if (extracted.contains(entry.getName()))
					continue;
				extracted.add(entry.getName());

				processZipEntry(zin, entry, dir, overwrite, force);
			} finally {
				// Closing each entry in finally positions the stream at the next entry even when
				// processing returns early or throws.
				zin.closeEntry();
			}
		}

		System.out.println("Project extracted.");

		return extracted;
	}

	/**
	 * Writes one file entry. An existing file is kept when overwrite is false. With force it is
	 * replaced. Otherwise it is replaced only if the entry is newer or undated and its digest
	 * differs. Missing files are always written.
	 */
	private void processZipEntry(ZipInputStream zin, ZipEntry entry, File dir, boolean overwrite, boolean force)
			throws IOException {
		if (entry.isDirectory())
			return;

		File f = new File(dir, entry.getName());
		// Resolves both paths canonically before comparing, so an entry name holding ".." segments
		// or symlinks cannot write outside dir; the check runs before any directory is created.
		if (!f.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath()))
			throw new IOException(String.format("Zip entry is outside of the target directory: %s", entry.getName()));
		File d = f.getParentFile();
		FileUtils.forceMkdir(d);

		System.out.print(String.format("Extracting %s...", entry.getName())); //$NON-NLS-1$

		try {
			// Missing parent directories were already created above, so a skipped file can still
			// leave new empty directories behind.
			if (f.exists()) {
				if (!overwrite)
					return;

				if (!force) {
					// A time of -1 means the entry carries no timestamp, so it is treated like a
					// newer server file and compared by digest rather than skipped.
					if ((entry.getTime() > f.lastModified()) || (entry.getTime() == -1)) {
						// The zip entry is newer than the local file
						// Compute a digest; if the files match, don't copy
						File tempFile = File.createTempFile("harpsync", ".tmp");
						try {
							String localDigest;
							String remoteDigest;
							try (FileOutputStream fout = new FileOutputStream(tempFile)) {
								try (FileInputStream localIn = new FileInputStream(f)) {
									// The local digest is taken before the remote one because
									// computing the remote digest consumes the zip entry stream,
									// and it can be read only once.
									localDigest = MD5Util.computeMD5(localIn, null);
									// Copies the entry into tempFile while hashing it, so a
									// mismatch can be written from the copy after the stream is
									// spent.
									remoteDigest = MD5Util.computeMD5(zin, fout);
								}
							}

							if (localDigest.equals(remoteDigest)) {
								System.out.print("Files match; ignoring.");
								return;
							} else {
								// Replaces the local file only when the digests differ, which
								// keeps its modification time when the contents are equal.
								FileUtils.copyFile(tempFile, f);
								System.out.println();
							}

						} finally {
							// The temp copy is removed on every path, including the early return
							// when the digests match.
							tempFile.delete();
						}
					} else {
						System.out.print("Client file is newer; skipping.");
					}
				} else {
					try (FileOutputStream fout = new FileOutputStream(f)) {
						IOUtils.copy(zin, fout);
					}
				}
			} else {
				try (FileOutputStream fout = new FileOutputStream(f)) {
					IOUtils.copy(zin, fout);
				}
			}
		} finally {
			System.out.println();
		}

	}

	public List<HARPFileRecord> getProjectRoots(String projectKey) throws IOException {
		String path = String.format("rpc/projects/%s/rootItems", projectKey); //$NON-NLS-1$

		return http.get(path, new ParameterizedTypeImpl(List.class, HARPFileRecord.class));
	}

	public List<HARPFileRecord> getFolderContents(HARPFileIdentifier folderId) throws IOException {
		String path = String.format("rpc/projects/%s/items/%s/children", folderId.getProjectKey(), folderId.getItemKey()); //$NON-NLS-1$
		return http.get(path, new ParameterizedTypeImpl(List.class, HARPFileRecord.class));
	}

	/**
	 * Creates a new project under the "root" organizational unit of the server
	 * (e.g. a public project that is visible to all users).
	 *
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public HARPProjectInfo createProject(String name) throws IOException {
		HARPProjectInfo newProj = new HARPProjectInfo();
		newProj.setName(name);

		return http.post("rpc/projects", newProj, HARPProjectInfo.class); //$NON-NLS-1$
	}

	/**
	 * Creates a new project under the given organizational unit. The unit must
	 * be visible to the currently authenticated session.
	 *
	 * @param name
	 * @param orgKey
	 * @return
	 * @throws IOException
	 */
	public HARPProjectInfo createOrgProject(String name, String orgKey) throws IOException {
		HARPProjectInfo newProj = new HARPProjectInfo();
		newProj.setName(name);

		String path = String.format("rpc/projects/asOrg/%s", orgKey); //$NON-NLS-1$

		return http.post(path, newProj, HARPProjectInfo.class);
	}

	public HARPProjectInfo getProjectInfo(String key) throws IOException {
		return http.get("rpc/projects/" + key, HARPProjectInfo.class); //$NON-NLS-1$
	}

	/**
	 * Removes the given project from the system.
	 *
	 * @param key
	 * @throws IOException
	 */
	public void deleteProject(String key) throws IOException {
		http.delete("rpc/projects/" + key).disconnect(); //$NON-NLS-1$
	}

	public HARPFileHeaders getFileHeaders(String projectKey, String path) throws IOException {
		HttpResponse res = null;
		try {
			res = http.head(String.format("content/%s%s", projectKey, encodePath(path)));
			if (res.getStatusCode() == 404)
				throw new HttpResponseException(res);
			return new HARPFileHeaders(res, FilenameUtils.getName(path));
		} 
		catch (HttpResponseException e) {
			if(e.getStatusCode()==404) {
				String msg = String.format("404: File not found exception (file headers) '%s'", path);
				System.out.println(msg);
				return null;
			}
			else
				throw e;
		}
		finally {
			if (res != null)
				res.disconnect();
		}
	}

	public HARPImportResult putFile(String projectKey, String projectPath, String contentType, File data, int flags)
			throws IOException {


		return putFile(projectKey, projectPath, contentType, data, flags, null);
	}


	/**
	 * Uploads the given data to the given content path.
	 *
	 * @param projectKey the project key as used by HARP
	 * @param projectPath the absolute path within the project
	 * @param contentType MIME content-type of the data uploaded
	 * @param data the data contents uploaded
	 * @param flags control flags for the import operation (see flags of HarpSession class)
	 * @param metadata a list of {@link HARPMetadataEntry} that will be added to the item as metadata;
	 *     metadata names will be prefixed with md. automatically
	 * @return
	 * @throws IOException
	 */
	 
	public HARPImportResult putFile(String projectKey, String projectPath, String contentType, File data, int flags,
			List<HARPMetadataEntry> metadata)
					throws IOException {
				
		try (FileInputStream fin = new FileInputStream(data)) {
			// The stream is closed here, after the upload returns or fails.
			return putFile(projectKey, projectPath, contentType, fin, data.length(), flags, metadata);
		}
	}
	

	/**
	 * Uploads the given data to the given content path.
	 *
	 * @param projectKey the project key as used by HARP
	 * @param projectPath the absolute path within the project
	 * @param contentType MIME content-type of the data uploaded
	 * @param data the data contents uploaded
	 * @param length the size of the data uploaded (or at least a close estimate)
	 * @param flags control flags for the import operation (see flags of HarpSession class)
	 * @return
	 * @throws IOException
	 */
	public HARPImportResult putFile(String projectKey, String projectPath, String contentType, InputStream data,
			long length, int flags)
					throws IOException {
	
			
		return putFile(projectKey, projectPath, contentType, data, length, flags, null);
	}

	/**
	 * Uploads the given data to the given content path.
	 *
	 * @param projectKey the project key as used by HARP
	 * @param projectPath the absolute path within the project
	 * @param contentType MIME content-type of the data uploaded
	 * @param data the data contents uploaded
	 * @param length the size of the data uploaded (or at least a close estimate)
	 * @param flags control flags for the import operation (see flags of HarpSession class)
	 * @param metadata a list of {@link HARPMetadataEntry} that will be added to the item as metadata;
	 *     metadata names will be prefixed with md. automatically
	 * @return
	 * @throws IOException
	 */
	public HARPImportResult putFile(String projectKey, String projectPath, String contentType, InputStream data,
			long length, int flags, List<HARPMetadataEntry> metadata)
					throws IOException {

		String path = String.format("upload/rpc/%s%s", projectKey, encodePath(projectPath));

		Map<String, Object> params = new HashMap<>();
		// NO_* flags are inverted into positive server switches, so with flags 0 overwrite, mkdirs
		// and extract are true and the rest are false.
		params.put("overwrite", (flags & NO_OVERWRITE) == 0);
		params.put("mkdirs", (flags & NO_MKDIRS) == 0);
		params.put("extract", (flags & NO_EXTRACT_ZIP) == 0);
		params.put("reprocessAffectedFiles", (flags & REPROCESS) != 0);
		params.put("deleteSearchIndex", (flags & DELETE_SEARCH_INDEX) != 0);
		params.put("mergeItemMetadata", (flags & MERGE_METADATA) != 0);
		params.put("keepMissingMetadata", (flags & KEEP_MISSING_METADATA) != 0);

		// Each metadata entry becomes a "md.<name>" parameter; ".cascades"="false" is added only
		// for entries that do not cascade, leaving the server default otherwise.
		if (metadata != null) {
			for (HARPMetadataEntry entry : metadata) {
				String key = "md." + entry.getName();
				params.put(key, entry.getValue());
				if (!entry.isCascades())
					params.put(key + ".cascades", "false");
			}
		}

		// Parameters go in the query string because the body carries the raw file data.
		return http.post(path, data, length, contentType, HARPImportResult.class, params);
	}

	/**
	 * Deletes the given node without any confirmation whatsoever.
	 *
	 * @param fileId
	 * @throws IOException
	 */
	public void deleteFile(HARPFileIdentifier fileId) throws IOException {
		String path = String.format("rpc/projects/%s/items/%s", fileId.getProjectKey(), fileId.getItemKey());
		http.delete(path).disconnect();
	}

	/**
	 * Deletes the item with the given path. No confirmation message is
	 * provided, and the current client authentication is used to control
	 * access.
	 *
	 * @param projectKey
	 * @param projectPath
	 * @throws IOException
	 */
	public void deleteFile(String projectKey, String projectPath) throws IOException {
		String path = String.format("/rpc/projects/%s/paths%s", projectKey, projectPath);
		http.delete(path).disconnect();
	}

	/**
	 * Returns the record for the given item. If no such item exists, null is
	 * returned.
	 *
	 * @param projectKey
	 * @param itemPath
	 * @return
	 * @throws IOException
	 */
	public HARPFileRecord getFileRecord(String projectKey, String itemPath) throws IOException {
		String path = String.format("rpc/projects/%s/byPath%s", projectKey, encodePath(itemPath));
		try {
			return http.get(path, HARPFileRecord.class);
		} catch (HttpResponseException e) {
			if (e.getStatusCode() == 404) {
				String msg = String.format("404: HttpResponseException exception (record) -- project: %s, item: %s", projectKey, itemPath);
				System.out.println(msg);
				return null;
			} else
				throw e;
		} 
		catch (IOException e) {
			// The low-level GET wraps failures in an IOException, so a 404 can also arrive as the
			// cause.
			if (e.getCause() != null && e.getCause() instanceof HttpResponseException) {
				HttpResponseException re = (HttpResponseException) e.getCause();
				if (re.getStatusCode() == 404) {
					String msg = String.format("404: IOException exception (record) -- project: %s, item: %s");
					System.out.println(msg);
					return null;
				}
			}
			throw e;
		}
	}

	public HARPFileProperties getFileProperties(HARPFileIdentifier itemId) throws IOException {
		String path = String.format("rpc/projects/%s/items/%s/properties", itemId.getProjectKey(), itemId.getItemKey());
		return http.get(path, HARPFileProperties.class);
	}

	public HARPAccount getAccountDetails() throws IOException {
		return http.get("rpc/userInfo", HARPAccount.class);
	}

	/**
	 * Replaces the metadata of the given item with the given entries.
	 *
	 * @param itemId
	 * @param metadataEntries
	 * @throws IOException
	 */
	public void setFileMetadata(HARPFileIdentifier itemId, List<HARPMetadataEntry> metadataEntries) throws IOException {
		String path = String.format("rpc/projects/%s/metadata/%s", itemId.getProjectKey(), itemId.getItemKey());
		http.put(path, metadataEntries, null);
	}

	public HARPFileProcessingInfo getFileProcessingInfo(HARPFileIdentifier itemId) throws IOException {
		String path = String.format("rpc/projects/%s/items/%s/status", itemId.getProjectKey(), itemId.getItemKey());
		return http.get(path, HARPFileProcessingInfo.class);
	}

	/**
	 * Requests that the item with the given fileId be reprocessed. This is used
	 * after an item's metadata has been changed without actually altering the
	 * item's contents.
	 *
	 * @param itemId
	 * @throws IOException
	 */
	public void scheduleFileReprocessing(HARPFileIdentifier itemId) throws IOException {
		String path = String.format("rpc/projects/%s/items/%s/reprocess", itemId.getProjectKey(), itemId.getItemKey());
		http.post(path).disconnect();
	}

	/**
	 * This function will schedule reprocessing of a project's contents.
	 *
	 * @param projectKey the project key of the project to be processed
	 * @param onlyModifiedReferences if true, then only modified sub-items
	 *      will be reprocessed; otherwise all sub-items will be reprocessed.
	 * @throws IOException
	 */
	public void reprocessProjectContent(String projectKey, boolean onlyModifiedReferences) throws IOException {
		String path = String.format("rpc/projects/%s/reprocessAll", projectKey);
		http.post(path, "childrenModifiedOnly", String.valueOf(onlyModifiedReferences)).disconnect();
	}

	public class HttpInterface {
		public <T> T get(String path, Class<T> type, String... params) throws IOException {
			return this.get(path, type, paramMap(params));
		}

		public HttpResponse get(String path, String... params) throws IOException {
			return this.get(path, false, params);
		}

		private HttpResponse get(String path, boolean json, String... params) throws IOException {
			return this.get(path, json, paramMap(params));

		
		}

		public <T> T get(String path, Type type, String... params) throws IOException {
			return this.get(path, type, paramMap(params));
		}

		public <T> T get(String path, Type type, Map<String, Object> params) throws IOException {
			HttpResponse resp = null;
			try {
				// Requests with a JSON parser, so processResponse can map the body onto the given
				// type.
				resp = this.get(path, true, params);
			} catch (HttpResponseException e) {
				if( e.getStatusCode()==404) {
					String msg = String.format("404: Exception in get(%s, Type, params) %s", path);
					System.out.println(msg);
					return null;
				}
				else
					throw e;
			}
			return processResponse(type, resp);

		}

		/**
		 * A 404 yields null rather than an exception, and any other status outside 2xx throws. The
		 * response is disconnected on every path, so no pooled connection is left leased.
		 */
		private <T> T processResponse(Type type, HttpResponse resp) throws IOException {
			try {
				if (resp.getStatusCode() == 404)
					return null;

				if (resp.getStatusCode() < 200 || resp.getStatusCode() >= 300)
					throw new IOException("Server returned non-200 response code " + resp.getStatusCode());

				// A null type or void.class skips parsing, for calls whose body is ignored.
				if (type != null && !void.class.equals(type)) {
					@SuppressWarnings("unchecked")
					T r = (T) resp.parseAs(type);
					return r;
				} else {
					return null;
				}
			} finally {
				resp.disconnect();
			}
		}

		/**
		 * Low-level GET: copies params so the caller's map is not changed by the cache-busting
		 * entry, and wraps I/O failures with the requested URL.
		 */
		private HttpResponse get(String path, boolean jsonResponse, Map<String, Object> params) throws IOException {
			GenericUrl url = buildUrl(path);

			Map<String, Object> finalParams = new HashMap<>();
			if (params != null)
				finalParams.putAll(params);
			// random parameter to defeat caching
			finalParams.put("_", RandomUtils.nextInt(0, Integer.MAX_VALUE));
			url.putAll(finalParams);

			HttpRequest req = buildRequest("GET", url, null);
			if (jsonResponse)
				req.setParser(jsonParser);

			try {
				monitor.request("GET", url.toString(), params); //$NON-NLS-1$ //$NON-NLS-2$

				HttpResponse resp = req.execute();
				monitor.response("GET", url.toString(), resp); //$NON-NLS-1$

				return resp;
			} catch (IOException e) {
				throw new IOException(String.format("Error requesting \"%s\"", url), e);
			}
		}

		public HttpResponse head(String path, String... params) throws IOException {
			return this.head(path, paramMap(params));
		}
		
		public HttpResponse head(String path, Map<String, Object> params) throws IOException {
			GenericUrl url = buildUrl(path);
			url.putAll(params);

			HttpRequest req = buildRequest("HEAD", url, null);

			monitor.request("HEAD", url.toString(), null); //$NON-NLS-1$ 

			HttpResponse resp = req.execute();
			monitor.response("HEAD", url.toString(), resp); //$NON-NLS-1$

			return resp;
		}
		
		
		public HttpResponse post(String path, String... params) throws IOException {
			return this.post(path, false, paramMap(params));
		}

		public <T> T post(String path, Class<T> type, String... params) throws IOException {
			return this.post(path, type, paramMap(params));
		}

		public <T> T post(String path, Class<T> type, Map<String, Object> params) throws IOException {
			HttpResponse resp = post(path, true, params);
			return processResponse(type, resp);
		}

		public HttpResponse post(String path, boolean json, Map<String, Object> params) throws IOException {
			GenericUrl url = buildUrl(path);

			// Parameters are sent form-encoded in the body, unlike the streaming POST, which puts
			// them in the URL.
			HttpContent content = new UrlEncodedContent(params);

			HttpRequest req = buildRequest("POST", url, content);

			if (json)
				req.setParser(jsonParser);

			monitor.request("POST", url.toString(), params); //$NON-NLS-1$

			HttpResponse resp = req.execute();
			
			monitor.response("POST", url.toString(), resp); //$NON-NLS-1$

			return resp;
		}

		public HttpResponse post(String path, InputStream data, long length, String contentType, boolean jsonResponse,
				Map<String, Object> params) throws IOException {
			GenericUrl url = buildUrl(path);
			url.putAll(params);

			// The stated length is sent as the content length, so it should match the stream.
			HttpContent content = new InputStreamContent(contentType, data).setLength(length);

			HttpRequest req = buildRequest("POST", url, content);
			if (jsonResponse)
				req.setParser(jsonParser);

			try {
				monitor.request("POST", url.toString(), params); //$NON-NLS-1$

				HttpResponse resp = req.execute();
				monitor.response("POST", url.toString(), resp); //$NON-NLS-1$

				return resp;
			} catch (IOException e) {
				throw new IOException("Error POSTing data to " + url, e);
			}
		}

		public <T> T post(String path, InputStream data, long length, String contentType, Class<T> responseType,
				String... params)
						throws IOException {
			HttpResponse resp = post(path, data, length, contentType, true, paramMap(params));
			return processResponse(responseType, resp);
		}

		public <T> T post(String path, InputStream data, long length, String contentType, Class<T> responseType,
				Map<String, Object> params)
						throws IOException {
			HttpResponse resp = post(path, data, length, contentType, true, params);
			return processResponse(responseType, resp);
		}

		public <T> T post(String path, Object data, Class<T> responseType, String... params) throws IOException {
			return post(path, data, responseType, paramMap(params));
		}

		public <T> T put(String path, Object data, Class<T> responseType, String... params) throws IOException {
			return put(path, data, responseType, paramMap(params));
		}

		public <T> T post(String path, Object data, Class<T> responseType, Map<String, Object> params)
				throws IOException {
			return rpcSend("POST", path, data, responseType, params);
		}

		public <T> T put(String path, Object data, Class<T> responseType, Map<String, Object> params) throws IOException {
			return rpcSend("PUT", path, data, responseType, params);
		}

		public <T> T delete(String path, Type responseType, Map<String, Object> params) throws IOException {
			return rpcSend("DELETE", path, null, responseType, params);

		}

		public <T> T delete(String path, Type responseType, String... params) throws IOException {
			return delete(path, responseType, paramMap(params));
		}

		public HttpResponse delete(String path) throws IOException {
			GenericUrl url = buildUrl(path);

			HttpRequest req = buildRequest("DELETE", url, null);

			try {
				monitor.request("DELETE", url.toString(), null); //$NON-NLS-1$

				HttpResponse resp = req.execute();
				monitor.response("DELETE", url.toString(), resp); //$NON-NLS-1$

				return resp;
			} 
			
			catch (IOException e) {
				throw new IOException("Error POSTing data to " + url, e);
			}
		}

		/**
		 * Sends data as a JSON body when not null and parses a JSON reply into responseType.
		 */
		public <T> T rpcSend(String requestType, String path, Object data, Type responseType, Map<String, Object> params)
				throws IOException {
			
			GenericUrl url = buildUrl(path);
			url.putAll(params);

			JsonHttpContent content = null;
			if (data != null)
				content = new JsonHttpContent(jsonFactory, data);

			HttpRequest req = buildRequest(requestType, url, content);
			req.setParser(jsonParser);

			monitor.request(requestType, url.toString(), data); //$NON-NLS-1$
			
			HttpResponse resp = req.execute();
			monitor.response(requestType, url.toString(), resp); //$NON-NLS-1$

			return processResponse(responseType, resp);
		}
		
		
		/**
		 * Returns the raw response unparsed and undisconnected; the caller must read and release
		 * it.
		 */
		public HttpResponse send(String requestType, String path, Object data, Map<String, Object> params)
				throws IOException {
			GenericUrl url = buildUrl(path);
			
			JsonHttpContent content = null;
			if (data != null)
				content = new JsonHttpContent(jsonFactory, data);

			HttpRequest req = buildRequest(requestType, url, content);

			monitor.request(requestType, url.toString(), data); //$NON-NLS-1$

			HttpResponse resp = req.execute();
			monitor.response(requestType, url.toString(), resp); //$NON-NLS-1$

			return resp;
		}
	}

	private static Map<String, Object> paramMap(String... params) {
		Map<String, Object> p = new HashMap<>();
		// Reads params as name/value pairs; with an odd count, the last name has no value and is
		// dropped. For ("a","1","b"), the result is {a=1}.
		for (int i = 0; i < params.length - 1; i += 2)
			p.put(params[i], params[i + 1]);
		return p;
	}

	private String encodePath(String path) {
		// A null path maps to the empty string, so the request targets the project itself.
		if (path == null)
			return ""; //$NON-NLS-1$
		// Splitting on '/' drops empty segments, so "//a/b c/" becomes "/a/b+c". URLEncoder uses
		// form encoding, so a space becomes '+', not %20.
		String[] arr = StringUtils.split(path, '/');
		StringBuilder sb = new StringBuilder();

		for (String s : arr) {
			sb.append('/');
			try {
				sb.append(URLEncoder.encode(s, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		return sb.toString();
	}

	private GenericUrl buildUrl(String path) {
		if (path == null || path.length() == 0)
			path = "";
		else if (path.charAt(0) == '/')
			path = path.substring(1);

		return new GenericUrl(String.format("%s%s", baseUrl, path));
	}

	private HttpRequest buildRequest(String requestType, GenericUrl url, HttpContent content) throws IOException {
		HttpRequest req = requestFactory.buildRequest(requestType, url, content);
		// Every request shares the same HttpHeaders instance, so the cookie set at login applies
		// to all later requests.
		req.setHeaders(httpHeaders);
		// A limit of 0 keeps request and response bodies out of the transport log, including the
		// login form with the password.
		req.setContentLoggingLimit(0);
		return req;
	}

	@Override
	public void close() throws IOException {
		// close() only logs out; the session keeps no other resources to release.
		if (isAuthenticated)
			logout();
	}

	/**
	 * The transport's logger, which java.util.logging holds only weakly: kept here so that it is
	 * not collected, with its level and handler, before the transport first logs.
	 */
	private static Logger httpTraceLogger;

	/**
	 * Enables HTTP trace logging for the client library by adding a log handler
	 * for the HttpTransport logger.
	 */
	public static void enableHttpTraceLogging() {

		Logger logger = httpTraceLogger = Logger.getLogger(HttpTransport.class.getName());
		// CONFIG is the level at which the transport logs request and response lines.
		logger.setLevel(Level.CONFIG);
		logger.addHandler(new Handler() {

			@Override
			public void publish(LogRecord record) {
				StringBuilder bldr = new StringBuilder(formatDateTime())
						.append(" ")
						.append(record.getMessage());
				System.out.println(bldr.toString());
			}

			@Override
			public void flush() {
				// no op
			}

			@Override
			public void close() throws SecurityException {
				// no op
			}
		});
	}

	/**
	 * Returns a string containing date/time in ISO_LOCAL_DATE_TIME
	 * 
	 * @return
	 */
	public static String formatDateTime() {
		// Uses the local time with no zone suffix, for log prefixes.
		return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(ZonedDateTime.now());
	}

	/**
	 * Returns a formatted string containing date/time and stack trace for
	 * exception
	 * 
	 * @param e
	 * @return
	 */
	public static String formatExceptionMsg(Exception e) {
		StringBuilder bldr = new StringBuilder(formatDateTime())
				.append(System.lineSeparator())
				.append(ExceptionUtils.getStackTrace(e));
		return bldr.toString();
	}

}
