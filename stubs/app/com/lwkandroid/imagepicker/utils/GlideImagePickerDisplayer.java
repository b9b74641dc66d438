// Part of the ImagePicker stand-in: the library's Glide thumbnail loader for its own grid, which the stand-in has not.
package com.lwkandroid.imagepicker.utils;

public class GlideImagePickerDisplayer {
}
