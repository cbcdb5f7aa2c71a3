/*
 * Uploads one image named by a Uri as multipart/form-data and reports the outcome to the caller
 * through an Android Handler. init resolves the Uri to a file path, then starts a worker thread
 * that re-encodes the image into a cache JPEG, shrinking it when the file is 3 MiB or more. The
 * thread then writes three form parts and reads the reply. On HTTP 200 the reply is cut into two
 * script fragments and an image name, sent with the success code as the message's what. Handled
 * failures send the error code with an errorkey from 100 to 103. The worker reads the fields init
 * sets, so they act as state shared by one upload.
 */
package com.prinotix.httpmultypart;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpMultyPart {
    /**
     * Read once per instance, so a system property set after construction has no effect on this
     * object.
     */
    private final String uploadUrl = System.getProperty("httpmultypart.uploadUrl", "https://m.shop.example/goods/uploadJson.do");
    /**
     * Must match both the Content-Type header and every part delimiter written in
     * multiPartParamWrite, or the server cannot split the body.
     */
    private final String BOUNDARY = "--------------14737809831466499882746641449";
    private final String TWOHYPHENS = "--";
    private final String LINEEND = "\r\n";
    private final String FileKey = "p_fname";
    private final String ERROR_MSG = "죄송합니다.\n\n이미지 업로드에 실패하였습니다.\n\n모바일 웹페이지로 이동하여 등록하시겠습니까?";

    private Context mContext;
    private Handler mHandler;
    private Uri mUri;
    private String mCookie;
    private String mImageFilePath;
    private String mImageFileName;

    private int successCode;
    private int errorCode;

    /**
     * 3 MiB, that is 3,145,728 bytes; files at or above this size are decoded at half resolution
     * in getBitmapFile.
     */
    private final int MAX_IMAGEFILE_SIZE = 1024*1024*3;

    public HttpMultyPart(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Calling this starts the whole upload: it returns once the worker thread is started, and the
     * result arrives later as a Message on mHandler.
     */
    public void init(Uri uri, String cookie, int success, int error) {

        mUri = uri;
        mCookie = cookie;

        successCode = success;
        errorCode = error;

        mImageFilePath = new String();
        mImageFileName = new String();

        getImagePath();
    }

    private void getImagePath() {

        mImageFilePath = searchFilePath(mUri);
        mImageFileName = getFilename(mImageFilePath);

        // searchFilePath returns an empty string when no row matches, and getFilename turns an
        // empty path into null, so that case also ends here as errorkey 100.
        if (mImageFilePath == null || mImageFileName == null) {
            // 호출한 쪽으로 콜백
            Message msg = mHandler.obtainMessage(errorCode);
            Bundle bundle = new Bundle();
            bundle.putString("errorkey", "100");
            bundle.putString("error", ERROR_MSG);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } else {

            // Runs the network work off the calling thread, which Android requires for
            // HttpURLConnection on the main thread.
            new ImageUploadClass().start();
        }
    }

    /**
     * Uploads off the calling thread and reports only through mHandler. Exceptions outside the
     * response parse are printed and reported as errorkey 103.
     */
    private class ImageUploadClass extends Thread {
        @Override
        public void run() {

            HttpURLConnection conn = null;
            DataOutputStream dos = null;
            InputStream is = null;
            try {
                // The resized image is written to cache.jpg and decoded back, then compressed
                // again as JPEG when the body is written.
                File f = getBitmapFile(mImageFilePath);
                Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
                conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                conn.setRequestProperty("Cookie", mCookie);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                dos = new DataOutputStream(conn.getOutputStream());

                // The map argument is not read by multiPartParamWrite, so null is harmless.
                multiPartParamWrite(dos, FileKey, bitmap, mImageFileName, null);

                dos.flush();
                // The body must be complete before getResponseCode, which sends the request and
                // waits for the status line.
                dos.close();

                int responseCode = conn.getResponseCode();
                // Only 200 counts as success; any other status, redirects included, is reported as
                // errorkey 101.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] byteBuffer = new byte[1024];
                    int nLength = 0;
                    while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                        baos.write(byteBuffer, 0, nLength);
                    }
                    // Decodes with the platform default charset.
                    String response = new String(baos.toByteArray());
                    Log.i("PhotoUpload", "Photo Review = " + response);
                    baos.close();
                    is.close();
                    conn.disconnect();
                    // A reply without the expected markers throws inside stringParser, for example
                    // StringIndexOutOfBoundsException from an index of -1, and is reported as 102
                    // rather than 103.
                    try {
                        stringParser(response);
                    } catch (Exception e) {
                        // 응답 파싱 실패 시 리스너 콜백
                        Message msg = mHandler.obtainMessage(errorCode);
                        Bundle bundle = new Bundle();
                        bundle.putString("errorkey", "102");
                        bundle.putString("error", ERROR_MSG);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }
                } else {

                    // 리스너 콜백
                    Message msg = mHandler.obtainMessage(errorCode);
                    Bundle bundle = new Bundle();
                    bundle.putString("errorkey", "101");
                    bundle.putString("error", ERROR_MSG);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // 업로드 실패 시 리스너 콜백 (읽을 수 없는 파일, 네트워크 오류)
                Message msg = mHandler.obtainMessage(errorCode);
                Bundle bundle = new Bundle();
                bundle.putString("errorkey", "103");
                bundle.putString("error", ERROR_MSG);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            } finally {
                try {
                    if (dos != null) dos.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * 이미지 업로드용 multipart 본문 작성.
     *
     * @param dos
     * @param key         파라미터명
     * @param map         사용되지 않음
     * @param imageFileName 이미지 명
     * @param bitmap      이미지
     */
    private void multiPartParamWrite(DataOutputStream dos, String key, Bitmap bitmap, String imageFileName, HashMap<String, String> map) throws IOException {

        // 이미지 번호 및 파일명 파라미터 작성.
        dos.writeBytes(TWOHYPHENS + BOUNDARY + LINEEND);
        // The body holds three parts in order: img_no, real_file_name, then the file under the
        // given key; each starts with two hyphens plus the boundary.
        dos.writeBytes("Content-Disposition: form-data; name=\"img_no\"" + LINEEND + LINEEND);
        // img_no is always sent as 1.
        dos.writeBytes("1" + LINEEND);

        dos.writeBytes(TWOHYPHENS + BOUNDARY + LINEEND);
        dos.writeBytes("Content-Disposition: form-data; name=\"real_file_name\"" + LINEEND + LINEEND);
        // writeBytes keeps only the low eight bits of each char, so the name reaches the server
        // unchanged only for characters up to U+00FF.
        dos.writeBytes(imageFileName);
        dos.writeBytes(LINEEND);//이미지 파일명 전송

        // 이미지 파일 등록.
        dos.writeBytes(TWOHYPHENS + BOUNDARY + LINEEND);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\";filename=\"");
        dos.writeBytes(imageFileName);
        dos.writeBytes("\"" + LINEEND);
        dos.writeBytes("Content-Type: image/jpeg " + LINEEND);
        // The empty line ends the part headers; the JPEG bytes follow directly.
        dos.writeBytes(LINEEND);

        // Encodes the decoded bitmap again at quality 100.
        dos.write(bitMapToByteArray(bitmap));
        dos.writeBytes(LINEEND);

        // The trailing two hyphens mark the final boundary and end the body.
        dos.writeBytes(TWOHYPHENS + BOUNDARY + TWOHYPHENS + LINEEND);
    }

    /**
     * 값 파서
     */
    private void stringParser(String response) {

        // Each pass takes the text from the next "document.reviewForm." up to the next "parent.",
        // then resumes from that "parent.". For a reply of x
        // document.reviewForm.a="img1|z";parent.y document.reviewForm.b=2;parent.end, the first
        // piece is document.reviewForm.a="img1|z"; and the second is document.reviewForm.b=2;.
        String[] strData = new String[2];
        for (int i = 0; i < strData.length; i++) {
            int formPoint = response.indexOf("document.reviewForm.");
            String fromForm = response.substring(formPoint, response.length());
            int parentPoint = fromForm.indexOf("parent.");
            strData[i] = fromForm.substring(0, parentPoint);
            response = fromForm.substring(parentPoint, fromForm.length());
        }

        // The image name is the text between the first quote and the first bar, img1 in the
        // example above; a missing bar gives -1 and throws.
        int quotePoint = strData[0].indexOf("\"");
        int barPoint = strData[0].indexOf("|");
        String imageName = strData[0].substring(quotePoint + 1, barPoint);


        // 리스너에 콜백
        Message msg = mHandler.obtainMessage(successCode);
        Bundle bundle = new Bundle();
        bundle.putString("response1", strData[0]);
        bundle.putString("response2", strData[1]);
        bundle.putString("imageName", imageName);

        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * bitmap -> byte[]
     */
    public byte[] bitMapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail at the largest JPEG size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * bitmap -> String
     */
    public String bitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Base64.DEFAULT wraps lines, so the result holds newlines every 76 characters.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * 이미지 파일 패스 검색.
     */
    private String searchFilePath(Uri contentUri) {
        String filePath = "";
        // A path holding a colon is treated as a document Uri whose document id has the form
        // type:id; for image:42 the MediaStore row with _ID 42 is looked up.
        if (contentUri.getPath().contains(":")) {
            String wholeID = DocumentsContract.getDocumentId(contentUri);
            // Split at colon, use second item in the array
            String id = wholeID.split(":")[1];
            String[] column = {MediaStore.Images.Media.DATA};
            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = mContext.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);
            // The DATA column holds the file system path; when no row matches, filePath stays
            // empty.
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {
            String[] imageColumns = {MediaStore.Images.Media.DATA};
            String imageOrderBy = null;
            String scheme = contentUri.getScheme();
            // Content Uris are queried directly for DATA; any other scheme, such as file, uses the
            // Uri path as the file path.
            if (scheme.equalsIgnoreCase("content")) {
                Cursor imageCursor = mContext.getContentResolver().query(contentUri, imageColumns, null, null, imageOrderBy);
                if (imageCursor.moveToFirst()) {
                    filePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
                imageCursor.close();
            } else {
                filePath = contentUri.getPath();
            }
        }


        return filePath;
    }

    /**
     * 이미지를 필요 시 리사이즈하여 jpeg 캐시 파일로 저장
     */
    private File getBitmapFile(String filePath) throws IOException{

        boolean isResize = false;
        Bitmap resizeBitmap = null;
        BitmapFactory.Options option = new BitmapFactory.Options();

        File selectedImage = new File(filePath);
        int selectedImageFileSize = (int)selectedImage.length();
        // Example: a 4 MB photo of 4000x3000 is decoded at 2000x1500; scale is min(1, 1080/2000,
        // 1920/1500) = 0.54, giving 1080x810. A file under 3 MiB is decoded at full size and not
        // scaled.
        if(selectedImageFileSize >= MAX_IMAGEFILE_SIZE){
            isResize = true;
            option.inSampleSize = 2;
        }

        if(isResize){
            Bitmap halfBitmap = BitmapFactory.decodeFile(filePath, option);
            // Scales down to fit within 1080x1920, keeping the aspect ratio and never enlarging.
            float scale = Math.min(1f, Math.min(1080f / halfBitmap.getWidth(), 1920f / halfBitmap.getHeight()));
            resizeBitmap = Bitmap.createScaledBitmap(halfBitmap, Math.round(halfBitmap.getWidth() * scale), Math.round(halfBitmap.getHeight() * scale), true);
        }else{
            resizeBitmap = BitmapFactory.decodeFile(filePath);
        }

        // Every upload writes to the same cache.jpg, replacing the previous one.
        File path_JPEG = createJPEG_FilePath();
        File f = new File(path_JPEG, "cache.jpg");
        FileOutputStream fos = new FileOutputStream(f);
        resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.flush();
        fos.close();
        // The bitmap is recycled only after it is fully written to the file.
        resizeBitmap.recycle();

        return f;
    }

    private File createJPEG_FilePath() {
        File path;
        // Directory under the external storage root, created when it does not exist.
        path = new File(Environment.getExternalStorageDirectory() + "/samplemall/imageDown");
        if (!path.exists()) {
            path.mkdirs();
        }
        return path;
    }

    /**
     * get file name
     */
    private String getFilename(String filePath) {
        String fileName = null;
        // Null or empty input returns null, which getImagePath reports as errorkey 100.
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            fileName = file.getName();
        }
        return fileName;
    }
}
