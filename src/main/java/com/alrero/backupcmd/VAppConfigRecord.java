/*
 * Turns a vApp configuration read from vSphere into a VAppConfigSpec and writes that spec field by
 * field to a DataOutput. The constructor copies the scalar fields and references from the
 * VAppConfigInfo, wraps each OVF section, product and property info in its matching spec type, and
 * fills absent IP allocation scheme and protocol arrays in place. writeConfig then emits a fixed
 * sequence: each nullable object goes through writeNullable, with its fields following only when
 * that returns true, and each array is a short count followed by its elements.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.ArrayUpdateSpec;
import com.vmware.vim25.ManagedByInfo;
import com.vmware.vim25.VAppConfigInfo;
import com.vmware.vim25.VAppConfigSpec;
import com.vmware.vim25.VAppEntityConfigInfo;
import com.vmware.vim25.VAppIPAssignmentInfo;
import com.vmware.vim25.VAppOvfSectionInfo;
import com.vmware.vim25.VAppOvfSectionSpec;
import com.vmware.vim25.VAppProductInfo;
import com.vmware.vim25.VAppProductSpec;
import com.vmware.vim25.VAppPropertyInfo;
import com.vmware.vim25.VAppPropertySpec;
import com.vmware.vim25.VmConfigSpec;

import java.io.DataOutput;

public final class VAppConfigRecord extends ConfigNode implements Persistable
{
   /**
    * Null when the record was built from a null info. writeConfig then writes nothing beyond what
    * writeNullable writes for null.
    */
   private VAppConfigSpec spec;

   public VAppConfigRecord(ConnectionContext context, VAppConfigInfo info)
   {
      super(context);

      if(info == null)
      {
         spec = null;
      }
      else
      {
         spec = new VAppConfigSpec();

         spec.setAnnotation(info.getAnnotation());
         spec.setInstanceUuid(info.getInstanceUuid());
         spec.setEntityConfig(info.getEntityConfig());
         spec.setManagedBy(info.getManagedBy());
         spec.setEula(info.getEula());
         spec.setInstallBootRequired(info.isInstallBootRequired());
         spec.setInstallBootStopDelay(info.getInstallBootStopDelay());
         spec.setIpAssignment(info.getIpAssignment());

         // Absent arrays are replaced on the info's own IP assignment object with a one-element
         // array holding an empty string.
         if(info.getIpAssignment().getSupportedAllocationScheme() == null)
         {
            String[] allocSchemes = new String[]{""};
            info.getIpAssignment().setSupportedAllocationScheme(allocSchemes);
         }

         if(info.getIpAssignment().getSupportedIpProtocol() == null)
         {
            String[] ipProtocols = new String[]{""};
            info.getIpAssignment().setSupportedIpProtocol(ipProtocols);
         }

         spec.setOvfEnvironmentTransport(info.getOvfEnvironmentTransport());

         VAppOvfSectionInfo[] ovfSectionInfo = info.getOvfSection();

         // A null or empty array leaves the spec's section list unset.
         if(ovfSectionInfo != null && ovfSectionInfo.length > 0)
         {
            VAppOvfSectionSpec[] ovfSection = new VAppOvfSectionSpec[ovfSectionInfo.length];

            for(int i = 0; i < ovfSectionInfo.length; i++)
            {
               // Each info gets its own spec wrapper at the same index, so order is kept: info i
               // becomes spec i.
               ovfSection[i] = new VAppOvfSectionSpec();
               ovfSection[i].setInfo(ovfSectionInfo[i]);
            }

            spec.setOvfSection(ovfSection);
         }

         VAppProductInfo[] productInfo = info.getProduct();

         // Products and properties are wrapped the same way as OVF sections. The operation and
         // removeKey of each new wrapper are not set here.
         if(productInfo != null && productInfo.length > 0)
         {
            VAppProductSpec[] product = new VAppProductSpec[productInfo.length];

            for(int i = 0; i < productInfo.length; i++)
            {
               product[i] = new VAppProductSpec();
               product[i].setInfo(productInfo[i]);
            }

            spec.setProduct(product);
         }

         VAppPropertyInfo[] propertyInfo = info.getProperty();

         if(propertyInfo != null && propertyInfo.length > 0)
         {
            VAppPropertySpec[] property = new VAppPropertySpec[propertyInfo.length];

            for(int i = 0; i < propertyInfo.length; i++)
            {
               property[i] = new VAppPropertySpec();
               property[i].setInfo(propertyInfo[i]);
            }

            spec.setProperty(property);
         }
      }
   }

   /**
    * The write order below is the record layout: entity configs, instance UUID, managed-by,
    * annotation, products, IP assignment, EULA, OVF sections, OVF transport, install-boot flag and
    * delay, and properties. Moving or dropping any write shifts every field after it.
    */
   public final void writeConfig(DataOutput output)
   {
      // Reading the field once into a local keeps every later access on the same spec object.
      final VAppConfigSpec temp = spec;
      if(writeNullable(output, temp))
      {
         VAppEntityConfigInfo[] entityConfig = temp.getEntityConfig();

         // A missing array is written as count 0, the same as an empty one, so the two cannot be
         // told apart in the output.
         if(entityConfig == null)
         {
            writeShortValue(output, 0);
         }
         else
         {
            writeShortValue(output, entityConfig.length);

            for(VAppEntityConfigInfo tempInfo : entityConfig)
            {
               // A null element still takes its slot in the count. Only its fields are skipped,
               // when writeNullable returns false.
               if(writeNullable(output, tempInfo))
               {
                  // The nine fields go out in this fixed order. The boxed Integer and Boolean
                  // values may be null and go through the object writers.
                  writeIntegerObject(output, tempInfo.getStartOrder());
                  writeIntegerObject(output, tempInfo.getStartDelay());
                  writeBooleanObject(output, tempInfo.getWaitingForGuest());
                  writeString(output, tempInfo.getStartAction());
                  writeIntegerObject(output, tempInfo.getStopDelay());
                  writeString(output, tempInfo.getStopAction());
                  writeBooleanObject(output, tempInfo.getDestroyWithParent());
                  writeManagedObjectReference(output, tempInfo.getKey());
                  writeString(output, tempInfo.getTag());
               }
            }
         }
         // END_ENTITY_CONFIG_IS_NULL

         // WRITE_INSTANCE_UUID
         writeString(output, temp.getInstanceUuid());

         ManagedByInfo managedByInfo = temp.getManagedBy();

         // Managed-by is written only when present, as extension key followed by type.
         if(writeNullable(output, managedByInfo))
         {
            writeString(output, managedByInfo.getExtensionKey());
            writeString(output, managedByInfo.getType());
         }
         // END_MANAGEDBY_IS_NULL

         // WRITE_ANNOTATION
         writeString(output, temp.getAnnotation());

         // VAppConfigSpec is a VmConfigSpec, so the product, IP, EULA, OVF and property fields are
         // read through the base type.
         VmConfigSpec tempVM =  temp;

         if(tempVM != null)
         {
            // ****** VMConfigSpec ****** //
            VAppProductSpec[] vAppProductSpec = tempVM.getProduct();

            if(vAppProductSpec == null)
            {
               writeShortValue(output, 0);
            }
            else
            {
               writeShortValue(output, vAppProductSpec.length);

               for(VAppProductSpec tempInfo : vAppProductSpec)
               {
                  // A null product spec writes only its marker. Otherwise the product info fields
                  // follow, then the array-update part of the same spec.
                  if(writeNullable(output, tempInfo))
                  {
                     VAppProductInfo productInfo = tempInfo.getInfo();

                     if(writeNullable(output, productInfo))
                     {
                        // WRITE_PRODUCTINFO
                        writeString(output, productInfo.getClassId());
                        writeString(output, productInfo.getInstanceId());
                        writeString(output, productInfo.getVendor());
                        writeString(output, productInfo.getFullVersion());
                        writeString(output, productInfo.getVendorUrl());
                        writeString(output, productInfo.getProductUrl());
                        writeString(output, productInfo.getAppUrl());
                        writeString(output, productInfo.getName());
                        writeIntegerObject(output, productInfo.getKey());
                        writeString(output, productInfo.getVersion());
                     }

                     // This runs even when the info is null, so each non-null spec always ends
                     // with its operation and removeKey.
                     writeArrayUpdate(output, tempInfo);
                  }
               }
            }
            VAppIPAssignmentInfo ipAssignmentInfo = tempVM.getIpAssignment();

            if(writeNullable(output, ipAssignmentInfo))
            {
               // Each string array is a short count followed by that many strings, and null writes
               // only count 0.
               String[] supportedAllocationScheme = ipAssignmentInfo.getSupportedAllocationScheme();

               if(supportedAllocationScheme == null)
               {
                  writeShortValue(output, 0);
               }
               else
               {
                  writeShortValue(output, supportedAllocationScheme.length);

                  for(String temp1 : supportedAllocationScheme)
                  {
                     writeString(output, temp1);
                  }
               }
               // END_SUPPORTEDALLOCATIONSCHEME

               // WRITE_IPALLOCATIONPROLICY
               writeString(output, ipAssignmentInfo.getIpAllocationPolicy());

               String[] supportedIpProtocol = ipAssignmentInfo.getSupportedIpProtocol();

               if(supportedIpProtocol == null)
               {
                  writeShortValue(output, 0);
               }
               else
               {
                  writeShortValue(output, supportedIpProtocol.length);

                  for(String temp1 : supportedIpProtocol)
                  {
                     writeString(output, temp1);
                  }
               }
               // END_SUPPORTEDIPPROTOCOL

               // WRITE_IPPROTOCOL
               writeString(output, ipAssignmentInfo.getIpProtocol());
            }
            // END_IPASSIGNMENT_IS_NULL
            // WRITE_EULA
            String[] eulaTemp = tempVM.getEula();

            // EULA texts are a plain string list with no per-element presence marker. Each element
            // goes through writeString.
            if(eulaTemp == null)
            {
               writeShortValue(output, 0);
            }
            else
            {
               writeShortValue(output, eulaTemp.length);

               for(String temp1 : eulaTemp)
               {
                  writeString(output, temp1);
               }
            }
            // END_EULA
            VAppOvfSectionSpec[] ovfSection = tempVM.getOvfSection();

            if(ovfSection == null)
            {
               writeShortValue(output, 0);
            }
            else
            {
               writeShortValue(output, ovfSection.length);

               for(VAppOvfSectionSpec tempInfo : ovfSection)
               {
                  if(writeNullable(output, tempInfo))
                  {
                     VAppOvfSectionInfo ovfSectionInfo = tempInfo.getInfo();

                     // The OVF section info fields are namespace, envelope-level flag, key, type
                     // and contents, in that order. The spec's array-update part follows them.
                     if(writeNullable(output, ovfSectionInfo))
                     {
                        // WRITE_NAMESPACE
                        writeString(output, ovfSectionInfo.getNamespace());
                        writeBooleanObject(output, ovfSectionInfo.getAtEnvelopeLevel());
                        writeIntegerObject(output, ovfSectionInfo.getKey());
                        writeString(output, ovfSectionInfo.getType());
                        writeString(output, ovfSectionInfo.getContents());
                     }

                     writeArrayUpdate(output, tempInfo);
                  }
               }
            }
            // END_OVFSECTION
            String[] ovfEnvironmentTransport = tempVM.getOvfEnvironmentTransport();

            if(ovfEnvironmentTransport == null)
            {
               writeShortValue(output, 0);
            }
            else
            {
               writeShortValue(output, ovfEnvironmentTransport.length);

               for(String temp1 : ovfEnvironmentTransport)
               {
                  writeString(output, temp1);
               }
            }
            // END_OVFENVIRONMENTTRANSPORT
            writeBooleanObject(output, tempVM.getInstallBootRequired());

            // Both the install-boot flag written just before and this delay are boxed and may be
            // null.
            writeIntegerObject(output, tempVM.getInstallBootStopDelay());

            VAppPropertySpec[] property = tempVM.getProperty();

            if(property == null)
            {
               writeShortValue(output, 0);
            }
            else
            {
               writeShortValue(output, property.length);

               for(VAppPropertySpec tempInfo : property)
               {
                  if(writeNullable(output, tempInfo))
                  {
                     VAppPropertyInfo propertyInfo = tempInfo.getInfo();

                     // Property info goes out as eleven fields in this order, followed by the
                     // spec's array-update part.
                     if(writeNullable(output, propertyInfo))
                     {
                        // WRITE_PROPERTYINFO
                        writeString(output, propertyInfo.getClassId());
                        writeString(output, propertyInfo.getInstanceId());
                        writeString(output, propertyInfo.getCategory());
                        writeBooleanObject(output, propertyInfo.getUserConfigurable());
                        writeString(output, propertyInfo.getValue());
                        writeIntegerObject(output, propertyInfo.getKey());
                        writeString(output, propertyInfo.getId());
                        writeString(output, propertyInfo.getType());
                        writeString(output, propertyInfo.getDefaultValue());
                        writeString(output, propertyInfo.getLabel());
                        writeString(output, propertyInfo.getDescription());
                     }

                     writeArrayUpdate(output, tempInfo);
                  }
               }
            }
         }
      }
   }

   private void writeArrayUpdate(DataOutput output, ArrayUpdateSpec temp)
   {
      // A null spec writes nothing, not even a marker. The callers here only pass specs that
      // writeNullable has already reported as present.
      if(temp == null)
      {
         return;
      }
      else
      {
         // The operation comes first, then removeKey written as a generic object.
         writeEnum(output, temp.getOperation());
         writeObject(output, temp.getRemoveKey());
      }
   }
}
