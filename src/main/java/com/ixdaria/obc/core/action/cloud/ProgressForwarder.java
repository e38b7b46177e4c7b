/*
 * Turns each cloud event's Integer value into an addSlotRate call on the file progress reporter.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.cloud.CloudEventAdapter;
import com.ixdaria.afc.event.BaseEvent;
import com.ixdaria.obc.core.bset.file.ProgressReporter;

final class ProgressForwarder extends CloudEventAdapter
{
  private final ProgressReporter fileTarget;

  /**
   * The owner is not kept.
   */
  ProgressForwarder(CloudDestinationBackup owner, ProgressReporter reporter)
  {
    this.fileTarget = reporter;
  }

  public final void onEvent(BaseEvent event) {
    // The event's value must be an Integer; any other type fails the cast, and a null value fails
    // when it is unboxed.
    int size = ((Integer)event.getValue()).intValue();
    this.fileTarget.addSlotRate(size);
  }
}
