/*
 * Writes a vSphere alarm definition to a DataOutput in a fixed binary layout. The constructor
 * copies the fields of an AlarmInfo into a new AlarmSpec, and serialize writes them in order. The
 * expression tree and the action tree are each written depth first by a recursive helper. Each
 * node starts with a type tag. A node with children follows the tag with a short count, and a null
 * child array is written as count 0. Types the helpers do not recognise raise
 * SerializationException. Any throwable from the writers passes through rethrow unchanged, even a
 * checked one.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.Action;
import com.vmware.vim25.AlarmAction;
import com.vmware.vim25.AlarmExpression;
import com.vmware.vim25.AlarmInfo;
import com.vmware.vim25.AlarmSetting;
import com.vmware.vim25.AlarmSpec;
import com.vmware.vim25.AlarmTriggeringAction;
import com.vmware.vim25.AlarmTriggeringActionTransitionSpec;
import com.vmware.vim25.AndAlarmExpression;
import com.vmware.vim25.CreateTaskAction;
import com.vmware.vim25.EventAlarmExpression;
import com.vmware.vim25.EventAlarmExpressionComparison;
import com.vmware.vim25.GroupAlarmAction;
import com.vmware.vim25.MethodAction;
import com.vmware.vim25.MethodActionArgument;
import com.vmware.vim25.MetricAlarmExpression;
import com.vmware.vim25.OrAlarmExpression;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.RunScriptAction;
import com.vmware.vim25.SendEmailAction;
import com.vmware.vim25.SendSNMPAction;
import com.vmware.vim25.StateAlarmExpression;

import java.io.DataOutput;

public class AlarmSpecConfig extends ConfigNode implements Persistable {
   /**
    * Holds null when the constructor gets a null AlarmInfo. serialize reads it without a check, so
    * this object can only be serialized if it was built from a non-null AlarmInfo.
    */
   private AlarmSpec spec;

   public AlarmSpecConfig(ConnectionContext context, AlarmInfo info) {
      super(context);
      if (info == null) {
         this.spec = null;
      } else {
         // Only the seven AlarmInfo fields that AlarmSpec shares are transferred; everything else
         // in AlarmInfo is left behind.
         AlarmSpec alarmSpec = new AlarmSpec();
         alarmSpec.setName(info.getName());
         alarmSpec.setDescription(info.getDescription());
         alarmSpec.setEnabled(info.isEnabled());
         alarmSpec.setExpression(info.getExpression());
         alarmSpec.setSetting(info.getSetting());
         alarmSpec.setAction(info.getAction());
         alarmSpec.setActionFrequency(info.getActionFrequency());
         this.spec = alarmSpec;
      }
   }

   /**
    * The layout is name, description, enabled flag, expression tree, reporting frequency,
    * tolerance range, action tree, action frequency. A reader has to consume the fields in exactly
    * this order.
    */
   public final void serialize(DataOutput output) {
      AlarmSpec alarmSpec = this.spec;
      this.writeString(output, alarmSpec.getName());
      this.writeString(output, alarmSpec.getDescription());
      this.writeBoolean(output, alarmSpec.isEnabled());
      this.serializeExpression(output, alarmSpec.getExpression());
      // The setting is dereferenced directly, so the spec must carry a non-null AlarmSetting.
      AlarmSetting setting = alarmSpec.getSetting();
      this.writeInt(output, setting.getReportingFrequency());
      this.writeInt(output, setting.getToleranceRange());
      this.serializeAction(output, alarmSpec.getAction());
      this.writeInt(output, alarmSpec.getActionFrequency());
   }

   /**
    * Writes one expression node and, for And and Or, recurses into its children. Example: an And
    * holding two metric expressions gives the And tag, the count 2, then two full Metric records
    * in array order.
    */
   private void serializeExpression(DataOutput output, AlarmExpression expression) {
      try {
         if (expression instanceof AndAlarmExpression) {
            this.writeEnum(output, AlarmExpressionType.And);
            AlarmExpression[] children = ((AndAlarmExpression) expression).getExpression();
            // A missing child array and an empty one produce the same output.
            if (children == null) {
               this.writeShortValue(output, 0);
               return;
            }
            this.writeShortValue(output, children.length);
            for (int i = 0; i < children.length; i++) {
               this.serializeExpression(output, children[i]);
            }
            return;
         }
         if (expression instanceof OrAlarmExpression) {
            this.writeEnum(output, AlarmExpressionType.Or);
            AlarmExpression[] children = ((OrAlarmExpression) expression).getExpression();
            if (children == null) {
               this.writeShortValue(output, 0);
               return;
            }
            this.writeShortValue(output, children.length);
            for (int i = 0; i < children.length; i++) {
               this.serializeExpression(output, children[i]);
            }
            return;
         }
         if (expression instanceof EventAlarmExpression) {
            this.writeEnum(output, AlarmExpressionType.Event);
            EventAlarmExpression event = (EventAlarmExpression) expression;
            this.writeString(output, event.getEventType());
            this.writeString(output, event.getEventTypeId());
            this.writeString(output, event.getObjectType());
            // Event expressions write their four strings and the status first, then a count, then
            // each comparison as an attribute name, operator and value triple.
            this.writeEnum(output, event.getStatus());
            EventAlarmExpressionComparison[] comparisons = event.getComparisons();
            if (comparisons == null) {
               this.writeShortValue(output, 0);
               return;
            }
            this.writeShortValue(output, comparisons.length);
            for (int i = 0; i < comparisons.length; i++) {
               EventAlarmExpressionComparison comparison = comparisons[i];
               this.writeString(output, comparison.getAttributeName());
               this.writeString(output, comparison.getOperator());
               this.writeString(output, comparison.getValue());
            }
            return;
         }
         if (expression instanceof MetricAlarmExpression) {
            this.writeEnum(output, AlarmExpressionType.Metric);
            MetricAlarmExpression metricExpression = (MetricAlarmExpression) expression;
            // The metric record is type, red and red interval, yellow and yellow interval,
            // operator, then the counter id and instance of the metric. A null metric would fail
            // here.
            this.writeString(output, metricExpression.getType());
            this.writeInt(output, metricExpression.getRed());
            this.writeInt(output, metricExpression.getRedInterval());
            this.writeInt(output, metricExpression.getYellow());
            this.writeInt(output, metricExpression.getYellowInterval());
            this.writeEnum(output, metricExpression.getOperator());
            PerfMetricId metric = metricExpression.getMetric();
            this.writeInt(output, metric.getCounterId());
            this.writeString(output, metric.getInstance());
            return;
         }
         if (expression instanceof StateAlarmExpression) {
            this.writeEnum(output, AlarmExpressionType.State);
            StateAlarmExpression state = (StateAlarmExpression) expression;
            // State expressions write red, type, yellow and state path before the operator; this
            // order differs from the metric case.
            this.writeString(output, state.getRed());
            this.writeString(output, state.getType());
            this.writeString(output, state.getYellow());
            this.writeString(output, state.getStatePath());
            this.writeEnum(output, state.getOperator());
            return;
         }
         throw new SerializationException(new StringBuilder("[AlarmSpecConfig.serialize] Unknow AlarmExpression=")
               .append(expression.toString()).toString());
      } catch (Throwable thrown) {
         // rethrow never returns. The leading throw only tells the compiler this branch ends.
         throw rethrow(thrown);
      }
   }

   /**
    * A null action is written as the NoAlarmAction tag alone, with no payload. Group actions
    * recurse into their members the same way expression nodes do.
    */
   private void serializeAction(DataOutput output, AlarmAction action) {
      try {
         if (action == null) {
            this.writeEnum(output, AlarmActionType.NoAlarmAction);
            return;
         }
         if (action instanceof GroupAlarmAction) {
            this.writeEnum(output, AlarmActionType.GroupAlarmAction);
            AlarmAction[] children = ((GroupAlarmAction) action).getAction();
            if (children == null) {
               this.writeShortValue(output, 0);
               return;
            }
            this.writeShortValue(output, children.length);
            for (int i = 0; i < children.length; i++) {
               this.serializeAction(output, children[i]);
            }
            return;
         }
         if (action instanceof AlarmTriggeringAction) {
            this.writeEnum(output, AlarmActionType.AlarmTriggeringAction);
            AlarmTriggeringAction triggering = (AlarmTriggeringAction) action;
            // The four transition flags are always written in this order: green to yellow, red to
            // yellow, yellow to green, yellow to red.
            this.writeBoolean(output, triggering.isGreen2yellow());
            this.writeBoolean(output, triggering.isRed2yellow());
            this.writeBoolean(output, triggering.isYellow2green());
            this.writeBoolean(output, triggering.isYellow2red());
            Action innerAction = triggering.getAction();
            // The inner action gets its own tag from ActionType, separate from the AlarmActionType
            // tag written above.
            if (innerAction instanceof CreateTaskAction) {
               this.writeEnum(output, ActionType.Create);
               CreateTaskAction createTask = (CreateTaskAction) innerAction;
               this.writeString(output, createTask.getTaskTypeId());
               this.writeBoolean(output, createTask.isCancelable());
            } else if (innerAction instanceof MethodAction) {
               this.writeEnum(output, ActionType.Method);
               MethodAction method = (MethodAction) innerAction;
               this.writeString(output, method.getName());
               MethodActionArgument[] arguments = method.getArgument();
               if (arguments == null) {
                  this.writeShortValue(output, 0);
               } else {
                  this.writeShortValue(output, arguments.length);
                  for (int i = 0; i < arguments.length; i++) {
                     // Each argument is written either as the Null tag alone, or as a type tag
                     // followed by the value's toString text. Example: Integer 5 becomes the
                     // Integer tag, then "5".
                     Object value = arguments[i].getValue();
                     if (value == null) {
                        this.writeEnum(output, ArgumentType.Null);
                     } else {
                        // the argument type tag is written before the value's text form
                        if (value instanceof Boolean) {
                           this.writeEnum(output, ArgumentType.Boolean);
                        } else if (value instanceof String) {
                           this.writeEnum(output, ArgumentType.String);
                        } else if (value instanceof Byte) {
                           this.writeEnum(output, ArgumentType.Byte);
                        } else if (value instanceof Short) {
                           this.writeEnum(output, ArgumentType.Short);
                        } else if (value instanceof Integer) {
                           this.writeEnum(output, ArgumentType.Integer);
                        } else if (value instanceof Long) {
                           this.writeEnum(output, ArgumentType.Long);
                        } else {
                           // Only Boolean, String, Byte, Short, Integer, Long and Float are
                           // accepted. A Double or any other type throws before anything is
                           // written for this argument.
                           if (!(value instanceof Float)) {
                              String message = new StringBuilder("[AlarmSpecConfig.serialize] Unknow method argument type '")
                                    .append(value).append("'").toString();
                              throw new SerializationException(message);
                           }
                           this.writeEnum(output, ArgumentType.Float);
                        }
                        this.writeString(output, value.toString());
                     }
                  }
               }
            } else if (innerAction instanceof RunScriptAction) {
               this.writeEnum(output, ActionType.RunScript);
               this.writeString(output, ((RunScriptAction) innerAction).getScript());
            } else if (innerAction instanceof SendEmailAction) {
               this.writeEnum(output, ActionType.SendEmail);
               SendEmailAction email = (SendEmailAction) innerAction;
               this.writeString(output, email.getToList());
               this.writeString(output, email.getCcList());
               this.writeString(output, email.getSubject());
               this.writeString(output, email.getBody());
            } else {
               if (!(innerAction instanceof SendSNMPAction)) {
                  throw new SerializationException(new StringBuilder("[AlarmSpecConfig.serialize] Unknow Action=")
                        .append(innerAction.toString()).toString());
               }
               // An SNMP action carries no fields, so only its tag is written.
               this.writeEnum(output, ActionType.SendSNMP);
            }

            // Transition specs follow the inner action in every triggering case. Each spec is
            // written as its repeats flag, start state and final state.
            AlarmTriggeringActionTransitionSpec[] transitionSpecs = triggering.getTransitionSpecs();
            if (transitionSpecs == null) {
               this.writeShortValue(output, 0);
               return;
            }
            this.writeShortValue(output, transitionSpecs.length);
            for (int i = 0; i < transitionSpecs.length; i++) {
               AlarmTriggeringActionTransitionSpec transition = transitionSpecs[i];
               this.writeBoolean(output, transition.isRepeats());
               this.writeEnum(output, transition.getStartState());
               this.writeEnum(output, transition.getFinalState());
            }
            return;
         }
         throw new SerializationException(new StringBuilder("[AlarmSpecConfig.serialize] Unknow AlarmAction=")
               .append(action.toString()).toString());
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it as checked.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
