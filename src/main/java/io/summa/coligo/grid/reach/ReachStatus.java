/*
 * Mutable holder of reach state. It keeps a manual override flag, the current status name, and
 * lists of available statuses, device overrides and forwards, each with a plain getter and setter.
 */
package io.summa.coligo.grid.reach;

import io.summa.coligo.grid.model.ReachForwardModel;

import java.util.ArrayList;

public class ReachStatus {

  private boolean manualOverride;
  private String currentStatus;
  /**
   * The lists start empty rather than null, so getters return an empty list until a setter
   * replaces it; a setter can still store null.
   */
  private ArrayList<String> availableStatuses = new ArrayList<>();
  private ArrayList<String> deviceOverride = new ArrayList<>();
  private ArrayList<ReachForwardModel> forwards = new ArrayList<>();

  public boolean isManualOverride() {
    return manualOverride;
  }

  public void setManualOverride(boolean manualOverride) {
    this.manualOverride = manualOverride;
  }

  public String getCurrentStatus() {
    return currentStatus;
  }

  public void setCurrentStatus(String currentStatus) {
    this.currentStatus = currentStatus;
  }

  public ArrayList<String> getAvailableStatuses() {
    return availableStatuses;
  }

  /**
   * Stores the caller's list itself, so later changes the caller makes to that list show through
   * here; the other list setters behave the same way.
   */
  public void setAvailableStatuses(ArrayList<String> availableStatuses) {
    this.availableStatuses = availableStatuses;
  }

  public ArrayList<String> getDeviceOverride() {
    return deviceOverride;
  }

  public void setDeviceOverride(ArrayList<String> deviceOverride) {
    this.deviceOverride = deviceOverride;
  }

  public ArrayList<ReachForwardModel> getForwards() {
    return forwards;
  }

  public void setForwards(ArrayList<ReachForwardModel> forwards) {
    this.forwards = forwards;
  }

  @Override
  public String toString() {
    // Prints only the override flag and the current status, for example "manualOverride - true ,
    // activeStatus - busy"; the lists are left out.
    return "manualOverride - " + manualOverride + " , activeStatus - " + currentStatus;
  }
}
