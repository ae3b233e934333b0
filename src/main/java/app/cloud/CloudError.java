/*
 * Reports cloud-manager failures by building a CloudError and posting it as the parameter of the
 * evCloudManagerError event; callers use the static factories rather than the constructor. Each
 * factory fixes a numeric type code, which toString maps back to a readable name. A sync error
 * acts as a container whose subErrors list holds the individual failures, so one event carries a
 * whole batch.
 */
package app.cloud;

import com.obnomex.events.EventPoster;

import java.util.List;

public class CloudError
{
    private String errCode;
    private String msg;
    private List<CloudError> subErrors;
    private int type;

    public CloudError(CloudManager that, int type, String errCode, String msg, Throwable exception, SyncTask initError, CloudFile file)
    {
        this.type = type;
        this.errCode = errCode;
        this.msg = msg;
    }

    /**
     * The exception must be non-null: its class name becomes the error code and its message
     * becomes the text.
     */
    public static void fileDownloadError(CloudManager cm, CloudFile cfile, Throwable exception)
    {
        EventPoster.post("evCloudManagerError", new CloudError(cm, 5, exception.getClass().getName(), exception.getMessage(), exception, null, cfile));
    }

    public static void initError(CloudManager cm, Throwable exception)
    {
        EventPoster.post("evCloudManagerError", new CloudError(cm, 1, exception.getClass().getName(), exception.getMessage(), exception, null, null));
    }

    public static void mergeToSsoError(CloudManager cm, String errCode, String msg, Throwable exception)
    {
        EventPoster.post("evCloudManagerError", new CloudError(cm, 2, errCode, msg, exception, null, null));
    }

    /**
     * Code and message are fixed placeholders; the given list is attached as-is and printed
     * through its own toString, which renders each sub-error in turn.
     */
    public static void syncError(CloudManager cm, SyncTask task, List<CloudError> errors)
    {
        CloudError subErrors = new CloudError(cm, 3, "sync error", "check sub errors for details", null, task, null);
        subErrors.subErrors = errors;
        EventPoster.post("evCloudManagerError", subErrors);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CloudError{mType=");
        // Maps type codes 1 to 6 to names; any other value prints as unknown.
        switch (type)
        {
            case 1:
                sb.append("INIT_ERROR");
                break;
            case 2:
                sb.append("MERGE_TO_SSO_ERROR");
                break;
            case 3:
                sb.append("SYNC_ERROR");
                break;
            case 4:
                sb.append("SYNC_SUB_ERROR");
                break;
            case 5:
                sb.append("FILE_DOWNLOAD_ERROR");
                break;
            case 6:
                sb.append("SAVE_LOCAL_ERROR");
                break;
            default:
                sb.append("CloudError-UNKNOWN");
        }
        sb.append(", mMsg=\'")
                .append(msg).append('\'').append(", mErrCode=\'").append(errCode).append('\'').append(", mSubErrors=").append(this.subErrors).append('}');
        return sb.toString();
    }
}
