// s.RecordUploader (BicycleActivity's name) is upload.RecordUploader.
package s;

public class RecordUploader extends upload.RecordUploader {
}
