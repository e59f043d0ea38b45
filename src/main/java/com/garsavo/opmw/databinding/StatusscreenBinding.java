/*
 * Binds the statusscreen layout, a FrameLayout holding ten TextView pairs plus a version TextView.
 * In each pair a plain id is matched by an _answer or _value partner. inflate creates the tree and
 * delegates to bind, and bind also works on a root inflated elsewhere. bind resolves the 21
 * TextViews one by one in a fixed order. If a layout change removes or renames any of them, bind
 * fails at the first gap with that id's resource name, and only a complete set yields a binding.
 * The root serves as both getRoot() and the parent field.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class StatusscreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView batteryStrength;

  @NonNull
  public final TextView batteryStrengthAnswer;

  @NonNull
  public final TextView deviceType;

  @NonNull
  public final TextView deviceTypeAnswer;

  @NonNull
  public final TextView hasSdCard;

  @NonNull
  public final TextView hasSdCardAnswer;

  @NonNull
  public final TextView lastSync;

  @NonNull
  public final TextView lastSyncAnswer;

  @NonNull
  public final TextView openId;

  @NonNull
  public final TextView openIdValue;

  /**
   * Not a separate child: bind casts the root, so parent and getRoot() return the same
   * FrameLayout.
   */
  @NonNull
  public final FrameLayout parent;

  @NonNull
  public final TextView storageArea;

  @NonNull
  public final TextView storageAreaAnswer;

  @NonNull
  public final TextView storageAvailable;

  @NonNull
  public final TextView storageAvailableAnswer;

  @NonNull
  public final TextView storageByOnpoint;

  @NonNull
  public final TextView storageByOnpointAnswer;

  @NonNull
  public final TextView totalStorage;

  @NonNull
  public final TextView totalStorageAnswer;

  @NonNull
  public final TextView useSdCard;

  @NonNull
  public final TextView useSdCardAnswer;

  @NonNull
  public final TextView versionNumber;

  /**
   * Argument order must match the field order. All but rootView and parent are TextViews, so
   * swapping two TextView arguments still compiles but binds the wrong views to the fields.
   */
  private StatusscreenBinding(@NonNull FrameLayout rootView, @NonNull TextView batteryStrength,
      @NonNull TextView batteryStrengthAnswer, @NonNull TextView deviceType,
      @NonNull TextView deviceTypeAnswer, @NonNull TextView hasSdCard,
      @NonNull TextView hasSdCardAnswer, @NonNull TextView lastSync,
      @NonNull TextView lastSyncAnswer, @NonNull TextView openId, @NonNull TextView openIdValue,
      @NonNull FrameLayout parent, @NonNull TextView storageArea,
      @NonNull TextView storageAreaAnswer, @NonNull TextView storageAvailable,
      @NonNull TextView storageAvailableAnswer, @NonNull TextView storageByOnpoint,
      @NonNull TextView storageByOnpointAnswer, @NonNull TextView totalStorage,
      @NonNull TextView totalStorageAnswer, @NonNull TextView useSdCard,
      @NonNull TextView useSdCardAnswer, @NonNull TextView versionNumber) {
    this.rootView = rootView;
    this.batteryStrength = batteryStrength;
    this.batteryStrengthAnswer = batteryStrengthAnswer;
    this.deviceType = deviceType;
    this.deviceTypeAnswer = deviceTypeAnswer;
    this.hasSdCard = hasSdCard;
    this.hasSdCardAnswer = hasSdCardAnswer;
    this.lastSync = lastSync;
    this.lastSyncAnswer = lastSyncAnswer;
    this.openId = openId;
    this.openIdValue = openIdValue;
    this.parent = parent;
    this.storageArea = storageArea;
    this.storageAreaAnswer = storageAreaAnswer;
    this.storageAvailable = storageAvailable;
    this.storageAvailableAnswer = storageAvailableAnswer;
    this.storageByOnpoint = storageByOnpoint;
    this.storageByOnpointAnswer = storageByOnpointAnswer;
    this.totalStorage = totalStorage;
    this.totalStorageAnswer = totalStorageAnswer;
    this.useSdCard = useSdCard;
    this.useSdCardAnswer = useSdCardAnswer;
    this.versionNumber = versionNumber;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StatusscreenBinding inflate(@NonNull LayoutInflater inflater) {
    // No container is given, so the root is returned detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StatusscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the root itself is returned; the parent, if any, only supplies
    // layout params here.
    View root = inflater.inflate(R.layout.statusscreen, parent, false);
    if (attachToParent) {
      // attachToParent true is only valid with a non-null parent, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StatusscreenBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error message.
    int id;
    // Take a layout lacking last_sync. The first six lookups succeed, the seventh breaks out with
    // id = R.id.last_sync, and the remaining 14 ids are never checked. Only the first gap is ever
    // reported.
    missingId: {
      id = R.id.battery_strength;
      TextView batteryStrength = ViewBindings.findChildViewById(rootView, id);
      if (batteryStrength == null) {
        break missingId;
      }

      id = R.id.battery_strength_answer;
      TextView batteryStrengthAnswer = ViewBindings.findChildViewById(rootView, id);
      if (batteryStrengthAnswer == null) {
        break missingId;
      }

      id = R.id.device_type;
      TextView deviceType = ViewBindings.findChildViewById(rootView, id);
      if (deviceType == null) {
        break missingId;
      }

      id = R.id.device_type_answer;
      TextView deviceTypeAnswer = ViewBindings.findChildViewById(rootView, id);
      if (deviceTypeAnswer == null) {
        break missingId;
      }

      id = R.id.has_sd_card;
      TextView hasSdCard = ViewBindings.findChildViewById(rootView, id);
      if (hasSdCard == null) {
        break missingId;
      }

      id = R.id.has_sd_card_answer;
      TextView hasSdCardAnswer = ViewBindings.findChildViewById(rootView, id);
      if (hasSdCardAnswer == null) {
        break missingId;
      }

      id = R.id.last_sync;
      TextView lastSync = ViewBindings.findChildViewById(rootView, id);
      if (lastSync == null) {
        break missingId;
      }

      id = R.id.last_sync_answer;
      TextView lastSyncAnswer = ViewBindings.findChildViewById(rootView, id);
      if (lastSyncAnswer == null) {
        break missingId;
      }

      id = R.id.open_id;
      TextView openId = ViewBindings.findChildViewById(rootView, id);
      if (openId == null) {
        break missingId;
      }

      id = R.id.open_id_value;
      TextView openIdValue = ViewBindings.findChildViewById(rootView, id);
      if (openIdValue == null) {
        break missingId;
      }

      // parent comes from the root, not from a lookup, so id is not reassigned. A root that is not
      // a FrameLayout throws ClassCastException here, after the first ten TextViews passed.
      FrameLayout parent = (FrameLayout) rootView;

      id = R.id.storage_area;
      TextView storageArea = ViewBindings.findChildViewById(rootView, id);
      if (storageArea == null) {
        break missingId;
      }

      id = R.id.storage_area_answer;
      TextView storageAreaAnswer = ViewBindings.findChildViewById(rootView, id);
      if (storageAreaAnswer == null) {
        break missingId;
      }

      id = R.id.storage_available;
      TextView storageAvailable = ViewBindings.findChildViewById(rootView, id);
      if (storageAvailable == null) {
        break missingId;
      }

      id = R.id.storage_available_answer;
      TextView storageAvailableAnswer = ViewBindings.findChildViewById(rootView, id);
      if (storageAvailableAnswer == null) {
        break missingId;
      }

      id = R.id.storage_by_onpoint;
      TextView storageByOnpoint = ViewBindings.findChildViewById(rootView, id);
      if (storageByOnpoint == null) {
        break missingId;
      }

      id = R.id.storage_by_onpoint_answer;
      TextView storageByOnpointAnswer = ViewBindings.findChildViewById(rootView, id);
      if (storageByOnpointAnswer == null) {
        break missingId;
      }

      id = R.id.total_storage;
      TextView totalStorage = ViewBindings.findChildViewById(rootView, id);
      if (totalStorage == null) {
        break missingId;
      }

      id = R.id.total_storage_answer;
      TextView totalStorageAnswer = ViewBindings.findChildViewById(rootView, id);
      if (totalStorageAnswer == null) {
        break missingId;
      }

      id = R.id.use_sd_card;
      TextView useSdCard = ViewBindings.findChildViewById(rootView, id);
      if (useSdCard == null) {
        break missingId;
      }

      id = R.id.use_sd_card_answer;
      TextView useSdCardAnswer = ViewBindings.findChildViewById(rootView, id);
      if (useSdCardAnswer == null) {
        break missingId;
      }

      // version_number is the last check; reaching the return means all 21 TextViews exist under
      // the root.
      id = R.id.version_number;
      TextView versionNumber = ViewBindings.findChildViewById(rootView, id);
      if (versionNumber == null) {
        break missingId;
      }

      // This cast repeats the one made for parent, so rootView and parent hold the same reference.
      return new StatusscreenBinding((FrameLayout) rootView, batteryStrength, batteryStrengthAnswer,
          deviceType, deviceTypeAnswer, hasSdCard, hasSdCardAnswer, lastSync, lastSyncAnswer, openId,
          openIdValue, parent, storageArea, storageAreaAnswer, storageAvailable,
          storageAvailableAnswer, storageByOnpoint, storageByOnpointAnswer, totalStorage,
          totalStorageAnswer, useSdCard, useSdCardAnswer, versionNumber);
    }
    // id holds the lookup that failed. For example, a missing R.id.open_id_value is reported as
    // com.garsavo.opmw:id/open_id_value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
