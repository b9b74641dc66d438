// record.RecordUploader (BoatHuaweiActivity's name) is upload.RecordUploader.
package record;

public class RecordUploader extends upload.RecordUploader {
}
