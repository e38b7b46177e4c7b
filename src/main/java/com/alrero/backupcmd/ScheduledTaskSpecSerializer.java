/*
 * Turns one scheduled task, read from a ScheduledTaskInfo, into a flat binary record on a
 * DataOutput. The constructor copies the editable task fields into a ScheduledTaskSpec and
 * resolves the task's target object once, recording its kind and either an entity reference or a
 * profile name. serialize then writes a spec presence flag, a scheduler tag with its fields, the
 * notification, name, enabled flag and description, an action tag with its fields, and last the
 * target kind with its data. Scheduler subtypes go through a chain of private helpers, each
 * writing its own fields and then handing off to the helper for its parent type.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.Action;
import com.vmware.vim25.AfterStartupTaskScheduler;
import com.vmware.vim25.ClusterConfigSpecEx;
import com.vmware.vim25.CreateTaskAction;
import com.vmware.vim25.DailyTaskScheduler;
import com.vmware.vim25.HostConnectSpec;
import com.vmware.vim25.HourlyTaskScheduler;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodAction;
import com.vmware.vim25.MethodActionArgument;
import com.vmware.vim25.MonthlyByDayTaskScheduler;
import com.vmware.vim25.MonthlyByWeekdayTaskScheduler;
import com.vmware.vim25.MonthlyTaskScheduler;
import com.vmware.vim25.OnceTaskScheduler;
import com.vmware.vim25.RecurrentTaskScheduler;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.RunScriptAction;
import com.vmware.vim25.ScheduledTaskInfo;
import com.vmware.vim25.ScheduledTaskSpec;
import com.vmware.vim25.SendEmailAction;
import com.vmware.vim25.SendSNMPAction;
import com.vmware.vim25.StorageDrsConfigSpec;
import com.vmware.vim25.TaskScheduler;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineMovePriority;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.WeeklyTaskScheduler;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.Profile;
import com.vmware.vim25.mo.StorageResourceManager;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.DataOutput;

/**
 * Serialize ScheduledTaskSpec, the editable set of properties that
 * comprise a scheduled task, together with the type of the object the
 * task runs on.
 * 
 */
public final class ScheduledTaskSpecSerializer extends ConfigNode implements Persistable {

  /**
   * Copy of the task's editable fields built by createSpec; null when the constructor received
   * null data.
   */
  private ScheduledTaskSpec spec;
  /**
   * Kind of object the task runs on, chosen in createSpec; it decides which extra target data
   * serialize appends after the spec.
   */
  private TaskTargetType targetType;
  
  /**
   * Set only when the target resolves to a ManagedEntity; null for every other target kind.
   */
  private EntityReference managedEntitySerializer;
  /**
   * Set only when the target resolves to a Profile, holding the name read from that profile.
   */
  private String profileName;

  /**
   * Constructor
   * 
   * @param context
   *          the context of the inventory mapper
   * @param data
   *          source data from the VmWare server
   */
  public ScheduledTaskSpecSerializer(ConnectionContext context,ScheduledTaskInfo data) 
  {
    // createSpec reads the service instance and context through the base class, so the context
    // must be stored before it runs.
    super(context);

    // Besides building the spec, createSpec fills targetType and the two target fields, so all of
    // them are ready when construction ends.
    spec = createSpec(data);
  }

  /**
   * Write the serialized data to the output stream
   * 
   */
  public final void serialize(DataOutput output) {
    // Writes a presence flag for the spec; when the spec is null, only that flag and the target
    // block below reach the output.
    if (writeNullable(output, spec)) {
      /**
       * The schedulers determine the behavior of the task. The following
       * task scheduler classes are handled: AfterStartup,
       * MonthlyByDay, MonthlyByWeekday,Monthly,Weekly,Daily,Hourly,Once,Recurrent
       */
      TaskScheduler sched = spec.getScheduler();
      // A missing scheduler is recorded as the Null tag with no further bytes, so a reader knows
      // to stop there.
      if(sched == null) {
        writeEnum(output, TaskSchedulerType.Null);
      } else if (sched instanceof AfterStartupTaskScheduler) {
        writeEnum(output, TaskSchedulerType.AfterStartup);
        AfterStartupTaskScheduler aftSchd = (AfterStartupTaskScheduler) sched;
        // sched is known to be non-null here, so this flag is always written as present; it keeps
        // the same layout as every other nullable value.
        if(writeNullable(output, aftSchd)) {
          writeInt(output, aftSchd.getMinute());
          writeSchedulerBase(output, aftSchd);
        }
      } else if (sched instanceof MonthlyByDayTaskScheduler) {
        // Layout for this case: tag, presence flag, day, then hour, minute, interval, active time
        // and expire time through writeMonthlyScheduler and the helpers it calls.
        writeEnum(output, TaskSchedulerType.MonthlyByDay);
        MonthlyByDayTaskScheduler monByDaySched = (MonthlyByDayTaskScheduler) sched;
        if(writeNullable(output, monByDaySched)) {
          writeInt(output, monByDaySched.getDay());
          writeMonthlyScheduler(output, monByDaySched);
        }
      } else if (sched instanceof MonthlyByWeekdayTaskScheduler) {
        writeEnum(output, TaskSchedulerType.MonthlyByWeekday);
        MonthlyByWeekdayTaskScheduler monByWkdySched = (MonthlyByWeekdayTaskScheduler) sched;
        if(writeNullable(output, monByWkdySched)) {
          // Weekday and offset are written as enums after the presence flag and before the shared
          // monthly fields.
          writeEnum(output, monByWkdySched.getWeekday());
          writeEnum(output, monByWkdySched.getOffset());
          writeMonthlyScheduler(output, monByWkdySched);
        }
      } else if (sched instanceof MonthlyTaskScheduler) {
        writeEnum(output, TaskSchedulerType.Monthly);
        MonthlyTaskScheduler monthly = (MonthlyTaskScheduler) sched;
        if(writeNullable(output, monthly)) {
          // A plain Monthly scheduler adds no fields of its own, so it writes exactly the daily
          // layout: hour, minute, interval, active time, expire time.
          writeDailyScheduler(output, (DailyTaskScheduler) monthly);
        }
      } else if (sched instanceof WeeklyTaskScheduler) {
        writeEnum(output, TaskSchedulerType.Weekly);
        WeeklyTaskScheduler weekly = (WeeklyTaskScheduler) sched;
        if(writeNullable(output, weekly)) {
          // The seven day flags are written in a fixed order, Sunday first and Saturday last, and
          // a reader must use the same order.
          writeBoolean(output, weekly.isSunday());
          writeBoolean(output, weekly.isMonday());
          writeBoolean(output, weekly.isTuesday());
          writeBoolean(output, weekly.isWednesday());
          writeBoolean(output, weekly.isThursday());
          writeBoolean(output, weekly.isFriday());
          writeBoolean(output, weekly.isSaturday());
          writeDailyScheduler(output, weekly);
        }
      } else if (sched instanceof DailyTaskScheduler) {
        writeEnum(output, TaskSchedulerType.Daily);
        DailyTaskScheduler daily = (DailyTaskScheduler) sched;
        if(writeNullable(output, daily)) {
          // The hour is written here and writeHourlyScheduler adds the minute, interval and both
          // calendars, giving the same bytes that writeDailyScheduler would produce.
          writeInt(output, daily.getHour());
          writeHourlyScheduler(output, (HourlyTaskScheduler) daily);
        }
      } else if (sched instanceof HourlyTaskScheduler) {
        writeEnum(output, TaskSchedulerType.Hourly);
        HourlyTaskScheduler hourly = (HourlyTaskScheduler) sched;
        if(writeNullable(output, hourly)) {
          writeInt(output, hourly.getMinute());
          writeRecurrentScheduler(output, (RecurrentTaskScheduler) hourly);
        }
      } else if (sched instanceof OnceTaskScheduler) {
        writeEnum(output, TaskSchedulerType.Once);
        OnceTaskScheduler once = (OnceTaskScheduler) sched;
        if(writeNullable(output, once)) {
          // Each calendar becomes a presence flag and, when present, its time zone id string and
          // time in milliseconds.
          writeCalendar(output, once.getRunAt());
          writeSchedulerBase(output, once);
        }
      } else if (sched instanceof RecurrentTaskScheduler) {
        writeEnum(output, TaskSchedulerType.Recurrent);
        RecurrentTaskScheduler recurr = (RecurrentTaskScheduler) sched;
        if(writeNullable(output, recurr)) {
          writeInt(output, recurr.getInterval());
          writeSchedulerBase(output, recurr);
        }
      } else {
        // The spec presence flag is already in the output when this is thrown, so the stream is
        // left holding an incomplete record.
        throw sneakyThrow(new SerializationException("["+ getClass() +".serialize] Unknown TaskSchedulerType="+ sched.toString()));
      }
      // These four fields are written for every non-null spec, whatever scheduler came before, in
      // the order notification, name, enabled, description.
      writeString(output, spec.getNotification());
      writeString(output, spec.getName());
      writeBoolean(output, spec.isEnabled());
      writeString(output, spec.getDescription());

      /**
       * Task actions include the following (ActionType): CreateTaskAction,
       * MethodAction, RunScriptAction, SendSNMPAction, SendEmailAction
       */
      Action action = spec.getAction();
      if(action == null) {
        // A missing action is recorded as the Null tag with no payload.
        writeEnum(output, ActionType.Null);
      } else if (action instanceof CreateTaskAction) {
        writeEnum(output, ActionType.Create);
        CreateTaskAction create = (CreateTaskAction) action;
        if(writeNullable(output, create)) {
          writeString(output, create.getTaskTypeId());
          writeBoolean(output, create.isCancelable());
        }
      } else if (action instanceof MethodAction) {
        writeEnum(output, ActionType.Method);
        MethodAction methodAct = (MethodAction) action;
        // writeMethodAction writes its own presence flag, unlike the other branches, which write
        // it inline.
        writeMethodAction(output, methodAct);
      } else if (action instanceof RunScriptAction) {
        writeEnum(output, ActionType.RunScript);
        RunScriptAction runScript = (RunScriptAction) action;
        if(writeNullable(output, runScript)) {
          writeString(output, runScript.getScript());
        }
      } else if (action instanceof SendEmailAction) {
        writeEnum(output, ActionType.SendEmail);
        SendEmailAction sendEmail = (SendEmailAction) action;
        if(writeNullable(output, sendEmail)) {
          writeString(output, sendEmail.getToList());
          writeString(output, sendEmail.getCcList());
          writeString(output, sendEmail.getSubject());
          writeString(output, sendEmail.getBody());
        }
      } else if (action instanceof SendSNMPAction) {
        writeEnum(output, ActionType.SendSNMP);
        SendSNMPAction snmpAct = (SendSNMPAction) action;
        // The presence flag is the whole payload for this action, so a reader gets back only the
        // tag and the flag.
        if(writeNullable(output, snmpAct)) {
          // only the presence flag is written for SNMP actions
        }
      } else {
        throw sneakyThrow(new SerializationException("["+ getClass() +".serialize] Unknown ActionType="+ action.toString()));
      }
    } // end if spec is null
    // The target kind is written whether or not the spec was present, so every record ends with
    // this block.
    writeEnum(output, targetType);
    if(targetType == TaskTargetType.ManagedEntity) {
      // Entity targets carry a presence flag followed by the reference's own serialized form.
      if(writeNullable(output, managedEntitySerializer)) {
        managedEntitySerializer.writeTo(output);
      }
    } else if(targetType == TaskTargetType.Profile) {
      // The profile name can still be null here, in which case only the false presence flag is
      // written.
      if(writeNullable(output, profileName)) {
        writeString(output, profileName);
      }
    }
  }

  /**
   * Copies the six editable fields of the task info into a new spec and classifies the task target
   * as a side effect; with null data it returns null and leaves targetType and both target fields
   * untouched.
   */
  private ScheduledTaskSpec createSpec(ScheduledTaskInfo data) {
    if(data == null) {
      return null;
    }
    ScheduledTaskSpec target = new ScheduledTaskSpec();
    target.setAction(data.getAction());
    target.setDescription(data.getDescription());
    target.setEnabled(data.isEnabled());
    target.setName(data.getName());
    target.setNotification(data.getNotification());
    target.setScheduler(data.getScheduler());

    // Both target fields are cleared before classification, so afterwards at most one of them is
    // set, matching the chosen kind.
    managedEntitySerializer = null;
    profileName = null;

    ManagedObject taskTarget;
    try {
      // Builds a managed object wrapper of the exact server type for the task's object reference;
      // any exception from this is treated as an unresolvable target.
      taskTarget = MorUtil.createExactManagedObject(getServiceInstance().getServerConnection(), data.getTaskObject());
    } catch(Exception ignore) {
      taskTarget = null;
    }
    // An unresolved target is recorded as Unknown and reported through logError, and serialize
    // then writes only the tag for it.
    if (taskTarget == null) {
      targetType = TaskTargetType.Unknown;
      logError("ScheduledTaskSpec NULL type");
    }
    else if (taskTarget instanceof ManagedEntity) {
      targetType = TaskTargetType.ManagedEntity;
      managedEntitySerializer = new EntityReference(getContext(), data.getTaskObject());
    }
    else if (taskTarget instanceof Profile) {
      targetType = TaskTargetType.Profile;
      profileName = ((Profile)taskTarget).getName();
    }
    else if (taskTarget instanceof StorageResourceManager) {
      // No extra data is kept for this kind; serialize writes just its tag.
      targetType = TaskTargetType.StorageResourceManager;
    }
    else {
      // Any other object type also becomes Unknown, and its class name is logged to show what was
      // met.
      targetType = TaskTargetType.Unknown;
      logError("ScheduledTaskSpec unknown type: "+taskTarget.getClass().getName());
    }

    return target;
  }

  /**
   * Serialize TaskScheduler object, this object contains 2 field only.<br>
   * Object structure:<br>
   * <pre>
   *  TaskScheduler(
   *   activeTime = 0,                        // Calendar
   *   expireTime = 0,                        // Calendar
   *  )
   * </pre>
   * @param output the serialized output stream
   * @param taskScheduler the TaskScheduler object
   */
  private void writeSchedulerBase(DataOutput output, TaskScheduler taskScheduler) {
    // Writes the two calendars shared by all schedulers: active time first, then expire time, each
    // with its own presence flag.
    if(taskScheduler == null) {
      return;
    }
    writeCalendar(output, taskScheduler.getActiveTime());
    writeCalendar(output, taskScheduler.getExpireTime());
  }

  /**
   * Serialize and write HourlyTaskScheduler object to the output stream.<br>
   * Object structure:<br>
   * <pre>
   * HourlyTaskScheduler(
   *   minute = 0,                            // int
   *   (+) RecurrentTaskScheduler
   * )
   * </pre>
   * @param output the serialized output stream
   * @param hourlyScheduler the HourlyTaskScheduler object
   */
  private void writeHourlyScheduler(DataOutput output, HourlyTaskScheduler hourlyScheduler) {
    // Writes the minute and then hands off to the recurrent helper, so an hourly layout is minute,
    // interval, active time, expire time.
    if(hourlyScheduler == null) {
      return;
    }
    writeInt(output, hourlyScheduler.getMinute());
    writeRecurrentScheduler(output, hourlyScheduler);
  }

  /**
   * Serialize and write RecurrentTaskScheduler object to the output stream.<br>
   * Object structure:<br>
   * <pre>
   * RecurrentTaskScheduler( // abstract
   *   interval = 0,                          // int
   *   (+) TaskScheduler
   * )
   * </pre>
   * @param output the serialized output stream
   * @param scheduler the RecurrentTaskScheduler object
   */
  private void writeRecurrentScheduler(DataOutput output, RecurrentTaskScheduler scheduler) {
    // Writes the interval before the shared calendars; every recurrent scheduler ends its record
    // with this layout.
    if(scheduler == null) {
      return;
    }
    writeInt(output, scheduler.getInterval());
    writeSchedulerBase(output, scheduler);
  }

  /**
   * Serialize and write MonthlyTaskScheduler object to the output stream.<br>
   * Object structure:<br>
   * <pre>
   * MonthlyTaskScheduler( // abstract
   *   (+) DailyTaskScheduler
   * )
   * </pre>
   * @param output the serialized output stream
   * @param monthlyScheduler the MonthlyTaskScheduler object
   */
  private void writeMonthlyScheduler(DataOutput output, MonthlyTaskScheduler monthlyScheduler) {
    // Adds no fields of its own and forwards to the daily helper, so monthly subtypes write their
    // own fields first and this shared tail after them.
    if(monthlyScheduler == null) {
      return;
    }
    writeDailyScheduler(output, (DailyTaskScheduler) monthlyScheduler);
  }

  /**
   * Serialize and write DailyTaskScheduler object to the output stream.<br>
   * Object structure:<br>
   * <pre>
   * DailyTaskScheduler(
   *   hour = 0,                              // int
   *   (+) HourlyTaskScheduler
   * )
   * </pre>
   * @param output the serialized output stream
   * @param dailyScheduler the DailyTaskScheduler object
   */
  private void writeDailyScheduler(DataOutput output, DailyTaskScheduler dailyScheduler) {
    // Writes the hour ahead of the hourly fields, giving hour, minute, interval, active time,
    // expire time.
    if(dailyScheduler == null) {
      return;
    }
    writeInt(output, dailyScheduler.getHour());
    writeHourlyScheduler(output, dailyScheduler);
  }

  /**
   * Serialize and write MethodAction object to the output stream.<br>
   * Object structure:<br>
   * <pre>
   * MethodAction(
   *   name = string,                         // string
   *   argument = [                           // array
   *     MethodActionArgument {               // array element
   *       value = object,                    // object
   *     }
   *    ]
   * )
   * </pre>
   * @param output the serialized output stream
   * @param methodAction the MethodAction object
   */
  private void writeMethodAction(DataOutput output, MethodAction methodAction) {
    // When the action is null, only the false presence flag is written and nothing follows.
    if(!writeNullable(output, methodAction)) {
      return;
    }
    /* 1 name string */
    writeString(output, methodAction.getName());
    /* 2 argument array */
    MethodActionArgument[] methodActionArguments = methodAction.getArgument();
    if(methodActionArguments == null) {
      // A null argument array is written as a count of zero, the same bytes as an empty array, so
      // a reader cannot tell the two apart.
      writeShortValue(output, 0);
    }
    else {
      // The count goes through DataOutput.writeShort, which keeps only the low 16 bits of the int,
      // so three arguments are written as 0x0003.
      writeShortValue(output, methodActionArguments.length);
      for(MethodActionArgument argument : methodActionArguments) {
        // Each element gets its own presence flag; a null element contributes only that flag and
        // no type tag.
        if(writeNullable(output, argument)) {
          /* 1.1 value object */
          if(argument.getValue() == null) {
            // A null value is tagged Null with no payload after it.
            writeEnum(output, ArgumentType.Null);
          }
          else if(argument.getValue() instanceof ResourceConfigSpec) {
            writeEnum(output, ArgumentType.ResPool);
            ResourceConfigNode resPoolData;
            resPoolData = new ResourceConfigNode(getContext(), (ResourceConfigSpec) argument.getValue());
            resPoolData.writeTo(output);
          }
          else if(argument.getValue() instanceof ClusterConfigSpecEx) {
            writeEnum(output, ArgumentType.Cluster);
            ClusterConfig clusterData;
            clusterData = new ClusterConfig(getContext(), (ClusterConfigSpecEx) argument.getValue());
            clusterData.write(output);
          }
          else if(argument.getValue() instanceof VirtualMachineConfigSpec) {
            writeEnum(output, ArgumentType.VMConfig);
            VmConfigSpecSerializer vmConfig;
            vmConfig = new VmConfigSpecSerializer(getContext(), (VirtualMachineConfigSpec) argument.getValue());
            vmConfig.write(output);
          }
          else if(argument.getValue() instanceof VirtualMachineRelocateSpec) {
            writeEnum(output, ArgumentType.VMRelocate);
            VmRelocateSpecSerializer relocateData;
            relocateData = new VmRelocateSpecSerializer(getContext(), (VirtualMachineRelocateSpec) argument.getValue());
            relocateData.write(output);
          }
          else if(argument.getValue() instanceof VirtualMachineCloneSpec) {
            writeEnum(output, ArgumentType.VMClone);
            VmCloneSpecSerializer cloneData;
            cloneData = new VmCloneSpecSerializer(getContext(), (VirtualMachineCloneSpec) argument.getValue());
            cloneData.write(output);
          }
          else if(argument.getValue() instanceof VirtualMachineMovePriority) {
            // A move priority value is tagged as Null and no payload follows, so a reader sees it
            // the same way as a null value.
            writeEnum(output, ArgumentType.Null);
          }
          else if(argument.getValue() instanceof HostConnectSpec) {
            writeEnum(output, ArgumentType.Host);
            HostConnectSpecNode hostData;
            hostData = new HostConnectSpecNode(getContext(), (HostConnectSpec) argument.getValue());
            hostData.writeTo(output);
          }
          else if(argument.getValue() instanceof StorageDrsConfigSpec) {
            writeEnum(output, ArgumentType.StoragePod);
            StorageDrsConfigSpecSerializer storagePodData;
            storagePodData = new StorageDrsConfigSpecSerializer(getContext(), (StorageDrsConfigSpec) argument.getValue());
            storagePodData.write(output);
          }
          else if(argument.getValue() instanceof ManagedObjectReference) {
            // Object references are written through EntityReference, the same encoding used for
            // the task target.
            writeEnum(output, ArgumentType.MOR);
            EntityReference entitySerializer;
            entitySerializer = new EntityReference(getContext(), (ManagedObjectReference) argument.getValue());
            entitySerializer.writeTo(output);
          }
          else {
              // Any value type not matched above is tagged Base and handed to the general object
              // writer.
              writeEnum(output, ArgumentType.Base);
              writeObject(output, argument.getValue());
          }
        }
      }
    }
  }

  /**
   * Rethrows the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast throws the original exception unchanged while the compiler treats it as
    // unchecked; the RuntimeException return type lets callers write throw so flow analysis sees
    // the branch end.
    throw (T) thrown;
  }

} // end ScheduledTaskSpecSerializer.java
