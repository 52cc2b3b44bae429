// Stand-in for Google Play services Tasks (com.google.android.gms.tasks), not on Maven Central.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
