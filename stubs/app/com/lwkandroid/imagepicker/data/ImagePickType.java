// Part of the ImagePicker stand-in: the pick modes (the app uses one).
package com.lwkandroid.imagepicker.data;

public enum ImagePickType {
    SINGLE
}
