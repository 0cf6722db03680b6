/*
 * Backs the web form for creating or editing a media cache source, holding the page's input values
 * and copying them to and from a MediaCacheSourceConfig that loadRESTObjects fetches by
 * sourceName. loadUIData copies the config into the form fields and splits the minimum and maximum
 * time to live from milliseconds into day, hour, minute and second strings plus a display string.
 * commitUIData goes the other way: it sums those parts back into milliseconds and picks the reader
 * factory and Azure settings from the source type. setFieldsToSave lists the form and config
 * fields that take part, and isValid checks only those fields, using a rule set chosen by the
 * lower-cased source type. loadOptions fills the drop-down lists and is called by both loadUIData
 * and commitUIData.
 */
package com.lanteza.wms.webapp.mediacache;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.server.mediacache.MediaCacheSourceConfig;
import com.lanteza.wms.webapp.ModelBase;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

/**
 * Extends ModelBase, which supplies saveFieldList, the error-message and name-checking helpers and
 * the UI data steps that each override here chains into by calling the super method first.
 */
public class MediaCacheSourceModel extends ModelBase
{

     // fields bound to input elements in page
     protected String sourceName;
     /**
      * Holds one of the sourceTypeOptions values. Every type-dependent branch compares its
      * lower-cased form with http, azure, file or amazons3, so it must be non-null before isValid,
      * commitUIData or setFieldsToSave run.
      */
     protected String sourceType;
     /**
      * Filled by loadOptions with File, HTTP, AmazonS3 and Azure, which lower-case to exactly the
      * strings the branches compare against.
      */
     protected List<String> sourceTypeOptions;
     protected String description;
     protected String prefix;
     protected String basePath;
     /**
      * Copied to and from the config's S3BucketNameInDomain flag; only the amazons3 type puts that
      * flag in the config's save list.
      */
     protected boolean useS3BucketName;
     protected String awsAccessKeyID;
     protected String awsSecretAccessKey;

     /**
      * Set by loadUIData and commitUIData from the source type and base path rather than taken as
      * typed; for example, an http source whose base path starts with https: gets the SSL reader
      * factory.
      */
     protected String httpReaderFactoryClass;

     /**
      * The three Azure values reach the config only when the type is azure; for any other type
      * commitUIData writes empty strings to the config instead.
      */
     protected String azureAccountName;
     protected String azureContainerName;
     protected String azureAccountKey;

     /**
      * loadUIData sets these to the config values in seconds and then reduces them while
      * splitting, so afterwards they hold only the leftover seconds (4 for 93,784 s). commitUIData
      * rebuilds them from the part strings in milliseconds, and isValid compares the two.
      */
     protected long minTTL;
     protected long maxTTL;
     /**
      * Display text built by loadUIData, for example 1 day 2:03:04 hh:mm:ss; commitUIData does not
      * read it.
      */
     protected String minTTLstr;
     protected String maxTTLstr;

     /**
      * The selected parts of the minimum TTL as strings. Days and hours are unpadded and minutes
      * and seconds are two digits, so an in-range value equals one of the option list entries.
      */
     protected String minTTLDays;
     protected List<String> minTTLDaysOptions;
     protected String minTTLHours;
     protected List<String> minTTLHoursOptions;
     protected String minTTLMinutes;
     protected List<String> minTTLMinutesOptions;
     protected String minTTLSeconds;
     protected List<String> minTTLSecondsOptions;

     /**
      * Holds no data of its own; isValid reports the min-greater-than-max error under this name
      * and under maxTTLErrorPlaceholder.
      */
     protected String minTTLErrorPlaceholder;

     protected String maxTTLDays;
     protected List<String> maxTTLDaysOptions;
     protected String maxTTLHours;
     protected List<String> maxTTLHoursOptions;
     protected String maxTTLMinutes;
     protected List<String> maxTTLMinutesOptions;
     protected String maxTTLSeconds;
     protected List<String> maxTTLSecondsOptions;

     protected String maxTTLErrorPlaceholder;

     // non-bound fields
     @Valid protected MediaCacheSourceConfig sourceConfig = new MediaCacheSourceConfig();


     public MediaCacheSourceModel()
     {
          super();
     }


     /**
      * Keeps the name that loadRESTObjects later passes to getObjectFromREST.
      */
     public MediaCacheSourceModel(String sourceName)
     {
          super();
          this.sourceName = sourceName;
     }

     public String getSourceName()
     {
          return sourceName;
     }


     public void setSourceName(String sourceName)
     {
          this.sourceName = sourceName;
     }


     public String getSourceType()
     {
          return sourceType;
     }


     public void setSourceType(String sourceType)
     {
          this.sourceType = sourceType;
     }

     public List<String> getSourceTypeOptions()
     {
          return this.sourceTypeOptions;
     }

     public void setSourceTypeOptions(List<String> sourceTypeOptions)
     {
          this.sourceTypeOptions = sourceTypeOptions;
     }

     public String getDescription()
     {
          return description;
     }


     public void setDescription(String description)
     {
          this.description = description;
     }


     public String getPrefix()
     {
          return prefix;
     }


     public void setPrefix(String prefix)
     {
          this.prefix = prefix;
     }

     public String getBasePath()
     {
          return basePath;
     }


     public void setBasePath(String basePath)
     {
          this.basePath = basePath;
     }

     public boolean isUseS3BucketName()
     {
          return useS3BucketName;
     }


     public void setUseS3BucketName(boolean useS3BucketName)
     {
          this.useS3BucketName = useS3BucketName;
     }


     public void setHttpReaderFactoryClass(String httpReaderFactoryClass)
     {
          this.httpReaderFactoryClass = httpReaderFactoryClass;
     }

     public String getHttpReaderFactoryClass()
     {
          return httpReaderFactoryClass;
     }


     public String getAwsAccessKeyID()
     {
          return awsAccessKeyID;
     }


     public void setAwsAccessKeyID(String awsAccessKeyID)
     {
          this.awsAccessKeyID = awsAccessKeyID;
     }


     public String getAwsSecretAccessKey()
     {
          return awsSecretAccessKey;
     }


     public void setAwsSecretAccessKey(String awsSecretAccessKey)
     {
          this.awsSecretAccessKey = awsSecretAccessKey;
     }

    public String getAzureAccountName() { return azureAccountName; }

    public void setAzureAccountName(String azureAccountName)
    {
         this.azureAccountName = azureAccountName;
    }

    public String getAzureContainerName()
    {
         return azureContainerName;
    }


    public void setAzureContainerName(String azureContainerName)
    {
         this.azureContainerName = azureContainerName;
    }

    public String getAzureAccountKey()
    {
         return azureAccountKey;
    }

    public void setAzureAccountKey(String azureAccountKey)
    {
          this.azureAccountKey = azureAccountKey;
    }

     public long getMinTTL()
     {
          return minTTL;
     }


     public void setMinTTL(long minTTL)
     {
          this.minTTL = minTTL;
     }


     public long getMaxTTL()
     {
          return maxTTL;
     }


     public void setMaxTTL(long maxTTL)
     {
          this.maxTTL = maxTTL;
     }

     public String getMinTTLstr()
     {
          return minTTLstr;
     }


     public void setMinTTLstr(String minTTLstr)
     {
          this.minTTLstr = minTTLstr;
     }

     public String getMaxTTLstr()
     {
          return maxTTLstr;
     }


     public void setMaxTTLstr(String maxTTLstr)
     {
          this.maxTTLstr = maxTTLstr;
     }


     public String getMinTTLHours()
     {
          return minTTLHours;
     }


     public void setMinTTLHours(String minTTLHours)
     {
          this.minTTLHours = minTTLHours;
     }

     public List<String> getMinTTLHoursOptions()
     {
          return minTTLHoursOptions;
     }

     public void setMinTTLHoursOptions(List<String> minTTLHoursOptions)
     {
          this.minTTLHoursOptions = minTTLHoursOptions;
     }

     public String getMinTTLMinutes()
     {
          return minTTLMinutes;
     }


     public void setMinTTLMinutes(String minTTLMinutes)
     {
          this.minTTLMinutes = minTTLMinutes;
     }

     public List<String> getMinTTLMinutesOptions()
     {
          return minTTLMinutesOptions;
     }

     public void setMinTTLMinutesOptions(List<String> minTTLMinutesOptions)
     {
          this.minTTLMinutesOptions = minTTLMinutesOptions;
     }

     public String getMinTTLSeconds()
     {
          return minTTLSeconds;
     }


     public void setMinTTLSeconds(String minTTLSeconds)
     {
          this.minTTLSeconds = minTTLSeconds;
     }

     public List<String> getMinTTLSecondsOptions()
     {
          return minTTLSecondsOptions;
     }

     public void setMinTTLSecondsOptions(List<String> minTTLSecondsOptions)
     {
          this.minTTLSecondsOptions = minTTLSecondsOptions;
     }

     public String getMinTTLErrorPlaceholder()
     {
          return minTTLErrorPlaceholder;
     }

     public void setMinTTLErrorPlaceholder(String minTTLErrorPlaceholder)
     {
          this.minTTLErrorPlaceholder = minTTLErrorPlaceholder;

     }

     public String getMaxTTLHours()
     {
          return maxTTLHours;
     }

     public void setMaxTTLHours(String maxTTLHours)
     {
          this.maxTTLHours = maxTTLHours;
     }

     public List<String> getMaxTTLHoursOptions()
     {
          return maxTTLHoursOptions;
     }

     public void setMaxTTLHoursOptions(List<String> maxTTLHoursOptions)
     {
          this.maxTTLHoursOptions = maxTTLHoursOptions;
     }

     public String getMaxTTLMinutes()
     {
          return maxTTLMinutes;
     }

     public void setMaxTTLMinutes(String maxTTLMinutes)
     {
          this.maxTTLMinutes = maxTTLMinutes;
     }

     public List<String> getMaxTTLMinutesOptions()
     {
          return maxTTLMinutesOptions;
     }

     public void setMaxTTLMinutesOptions(List<String> maxTTLMinutesOptions)
     {
          this.maxTTLMinutesOptions = maxTTLMinutesOptions;
     }

     public String getMaxTTLSeconds()
     {
          return maxTTLSeconds;
     }


     public void setMaxTTLSeconds(String maxTTLSeconds)
     {
          this.maxTTLSeconds = maxTTLSeconds;
     }

     public List<String> getMaxTTLSecondsOptions()
     {
          return maxTTLSecondsOptions;
     }

     public void setMaxTTLSecondsOptions(List<String> maxTTLSecondsOptions)
     {
          this.maxTTLSecondsOptions = maxTTLSecondsOptions;
     }

     public String getMaxTTLErrorPlaceholder()
     {
          return maxTTLErrorPlaceholder;
     }

     public void setMaxTTLErrorPlaceholder(String maxTTLErrorPlaceholder)
     {
          this.maxTTLErrorPlaceholder = maxTTLErrorPlaceholder;
     }

     public String getMinTTLDays()
     {
          return minTTLDays;
     }


     public void setMinTTLDays(String minTTLDays)
     {
          this.minTTLDays = minTTLDays;
     }

     public List<String> getMinTTLDaysOptions()
     {
          return minTTLDaysOptions;
     }

     public void setMinTTLDaysOptions(List<String> minTTLDaysOptions)
     {
          this.minTTLDaysOptions = minTTLDaysOptions;
     }

     public String getMaxTTLDays()
     {
          return maxTTLDays;
     }


     public void setMaxTTLDays(String maxTTLDays)
     {
          this.maxTTLDays = maxTTLDays;
     }

     public List<String> getMaxTTLDaysOptions()
     {
          return maxTTLDaysOptions;
     }

     public void setMaxTTLDaysOptions(List<String> maxTTLDaysOptions)
     {
          this.maxTTLDaysOptions = maxTTLDaysOptions;
     }


     /*
      * Return true if any part of this form has a warning message
      */
     public boolean hasWarnings()
     {
          // The result comes only from the base class's hasWarnings; this model adds no warnings
          // of its own.
          boolean retVal = false;

          if (!ignoreWarnings)
          {
          }

          // call the super class's hasWarnings
          retVal |= super.hasWarnings();

          //return the result
          return retVal;
     }

     public boolean isValid(ConstraintValidatorContext context)
     {
          // Starts valid, and each failed rule clears retVal and records a message, so every
          // failure is reported rather than only the first.
          boolean retVal = true;

          // Nothing is checked here until setFieldsToSave has filled saveFieldList; with a null
          // list only the base class validates.
          if (this.saveFieldList != null)
          {
               // Each block runs only for its own type, matched case-insensitively, and a rule
               // inside it runs only when its field name is in saveFieldList. HTTP sources need a
               // valid sourceName, prefix and basePath, and a max TTL not below the min TTL.
               if (sourceType.toLowerCase().equals("http"))
               {

                    // validate each fields
                    for (String field : saveFieldList)
                    {

                         // test the sourceName fields for valid values
                         if (field.equals("sourceName"))
                         {
                              // Null and empty both count as missing. Only a present name goes on
                              // to the file-name check, so one name gets at most one message.
                              if ((sourceName == null) || (sourceName.isEmpty()))
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "sourceName", "{common.required}.");
                              } else
                              {
                                   if (!isValidFileName(sourceName))
                                   {
                                        retVal = false;
                                        this.addErrorMessage(context, "sourceName", "{meidacache.source.name.invalid} {common.invalidFileName}");
                                   }
                              }
                         }

                    
                         // An empty prefix is reported as required, not as an invalid path; the
                         // path check runs only on a non-empty value.
                         if (field.equals("prefix"))
                         {
                              if ((prefix == null) || (prefix.isEmpty()))
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "prefix", "{common.required}.");
                              } else
                              {
                                   if (!isValidPath(prefix))
                                   {
                                        retVal = false;
                                        this.addErrorMessage(context, "prefix", "{meidacache.source.prefix.invalid} {common.invalidPathName}");
                                   }
                              }
                         }

                         if (field.equals("basePath"))
                         {
                              if ((basePath == null) || (basePath.isEmpty()))
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "basePath", "{common.required}.");
                              } else
                              {
                                   if (!isValidPath(basePath))
                                   {
                                        retVal = false;
                                        this.addErrorMessage(context, "basePath", "{common.invalidPathName}");
                                   }
                              }
                         }


                         // Either field name triggers the same comparison of the two stored
                         // values. Equal values pass, and a failure puts the message on both
                         // placeholders rather than on the TTL inputs.
                         if (field.equals("minTTL") || field.equals("maxTTL"))
                         {
                              if (this.maxTTL < this.minTTL)
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "minTTLErrorPlaceholder", "{mediacache.source.TTL.invalid}.");
                                   this.addErrorMessage(context, "maxTTLErrorPlaceholder", "{mediacache.source.TTL.invalid}.");
                              }

                         }
                         
                    }
               }

               // Azure sources check sourceName, prefix, the three account fields and the TTL
               // order. basePath is not checked here; commitUIData builds it from the account and
               // container names.
               if (sourceType.toLowerCase().equals("azure"))
               {

                    // validate each fields
                    for (String field : saveFieldList)
                    {

                         // test the sourceName fields for valid values
                         if (field.equals("sourceName"))
                         {
                              if ((sourceName == null) || (sourceName.isEmpty()))
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "sourceName", "{common.required}.");
                              } else
                              {
                                   if (!isValidFileName(sourceName))
                                   {
                                        retVal = false;
                                        this.addErrorMessage(context, "sourceName", "{meidacache.source.name.invalid} {common.invalidFileName}");
                                   }
                              }
                         }

                    
                         if (field.equals("prefix"))
                         {
                              if ((prefix == null) || (prefix.isEmpty()))
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "prefix", "{common.required}.");
                              } else
                              {
                                   if (!isValidPath(prefix))
                                   {
                                        retVal = false;
                                        this.addErrorMessage(context, "prefix", "{meidacache.source.prefix.invalid} {common.invalidPathName}");
                                   }
                              }
                         }
                    
                    
                         // Null and empty give the same required message. A value made only of
                         // spaces passes, since only its length is tested.
                         if (field.equals("azureAccountName") && sourceType.toLowerCase().equals("azure"))
                         {
                              if (azureAccountName == null)
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "azureAccountName", "{common.required}.");
                              } else if (azureAccountName.length() == 0)
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "azureAccountName", "{common.required}.");
                              }
                         }

                         if (field.equals("azureContainerName") && sourceType.toLowerCase().equals("azure"))
                         {
                              if (azureContainerName == null)
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "azureContainerName", "{common.required}.");
                              } else if (azureContainerName.length() == 0)
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "azureContainerName", "{common.required}.");
                              }

                         }

                         if (field.equals("azureAccountKey") && sourceType.toLowerCase().equals("azure"))
                         {
                              if (azureAccountKey == null)
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "azureAccountKey", "{common.required}.");
                              } else if (azureAccountKey.length() == 0)
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "azureAccountKey", "{common.required}.");
                              }

                         }


                         if (field.equals("minTTL") || field.equals("maxTTL"))
                         {
                              if (this.maxTTL < this.minTTL)
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "minTTLErrorPlaceholder", "{mediacache.source.TTL.invalid}.");
                                   this.addErrorMessage(context, "maxTTLErrorPlaceholder", "{mediacache.source.TTL.invalid}.");
                              }

                         }

                    }
               }

               // File sources use the same rules as HTTP sources: sourceName, prefix, basePath and
               // TTL order.
               if (sourceType.toLowerCase().equals("file"))
               {

                    // validate each fields
                    for (String field : saveFieldList)
                    {

                         // test the sourceName fields for valid values
                         if (field.equals("sourceName"))
                         {
                              if ((sourceName == null) || (sourceName.isEmpty()))
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "sourceName", "{common.required}.");
                              } else
                              {
                                   if (!isValidFileName(sourceName))
                                   {
                                        retVal = false;
                                        this.addErrorMessage(context, "sourceName", "{meidacache.source.name.invalid} {common.invalidFileName}");
                                   }
                              }
                         }

                    
                         if (field.equals("prefix"))
                         {
                              if ((prefix == null) || (prefix.isEmpty()))
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "prefix", "{common.required}.");
                              } else
                              {
                                   if (!isValidPath(prefix))
                                   {
                                        retVal = false;
                                        this.addErrorMessage(context, "prefix", "{meidacache.source.prefix.invalid} {common.invalidPathName}");
                                   }
                              }
                         }

                         if (field.equals("basePath"))
                         {
                              if ((basePath == null) || (basePath.isEmpty()))
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "basePath", "{common.required}.");
                              } else
                              {
                                   if (!isValidPath(basePath))
                                   {
                                        retVal = false;
                                        this.addErrorMessage(context, "basePath", "{common.invalidPathName}");
                                   }
                              }
                         }


                         if (field.equals("minTTL") || field.equals("maxTTL"))
                         {
                              if (this.maxTTL < this.minTTL)
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "minTTLErrorPlaceholder", "{mediacache.source.TTL.invalid}.");
                                   this.addErrorMessage(context, "maxTTLErrorPlaceholder", "{mediacache.source.TTL.invalid}.");
                              }

                         }
                         
                    }
               }

               // amazons3 matches the AmazonS3 option after lower-casing, and adds two credential
               // rules to the file rules.
               if (sourceType.toLowerCase().equals("amazons3"))
               {

                    // validate each fields
                    for (String field : saveFieldList)
                    {

                         // test the sourceName fields for valid values
                         if (field.equals("sourceName"))
                         {
                              if ((sourceName == null) || (sourceName.isEmpty()))
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "sourceName", "{common.required}.");
                              } else
                              {
                                   if (!isValidFileName(sourceName))
                                   {
                                        retVal = false;
                                        this.addErrorMessage(context, "sourceName", "{meidacache.source.name.invalid} {common.invalidFileName}");
                                   }
                              }
                         }

                    
                         if (field.equals("prefix"))
                         {
                              if ((prefix == null) || (prefix.isEmpty()))
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "prefix", "{common.required}.");
                              } else
                              {
                                   if (!isValidPath(prefix))
                                   {
                                        retVal = false;
                                        this.addErrorMessage(context, "prefix", "{meidacache.source.prefix.invalid} {common.invalidPathName}");
                                   }
                              }
                         }

                         if (field.equals("basePath"))
                         {
                              if ((basePath == null) || (basePath.isEmpty()))
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "basePath", "{common.required}.");
                              } else
                              {
                                   if (!isValidPath(basePath))
                                   {
                                        retVal = false;
                                        this.addErrorMessage(context, "basePath", "{common.invalidPathName}");
                                   }
                              }
                         }


                         if (field.equals("minTTL") || field.equals("maxTTL"))
                         {
                              if (this.maxTTL < this.minTTL)
                              {
                                   retVal = false;
                                   this.addErrorMessage(context, "minTTLErrorPlaceholder", "{mediacache.source.TTL.invalid}.");
                                   this.addErrorMessage(context, "maxTTLErrorPlaceholder", "{mediacache.source.TTL.invalid}.");
                              }

                         }

                         // Credential keys are optional here: null or empty passes, and only a
                         // value containing a space is rejected. The list entry is awsAccessKeyId,
                         // while the message is filed under awsAccessKeyID, the name of this
                         // model's field.
                         if (field.equals("awsAccessKeyId") && awsAccessKeyID != null && !awsAccessKeyID.isEmpty() && awsAccessKeyID.contains(" "))
                         {
                              retVal = false;
                              this.addErrorMessage(context, "awsAccessKeyID", "{mediacache.source.awsAccessKeyID.mayNotContain}.");
                         }

                         if (field.equals("awsSecretAccessKey") && awsSecretAccessKey != null && !awsSecretAccessKey.isEmpty() && awsSecretAccessKey.contains(" "))
                         {
                              retVal = false;
                              this.addErrorMessage(context, "awsSecretAccessKey", "{mediacache.source.awsSecretAccessKey.mayNotContain}.");
                         }

                    }
               }

          }

          // The base class receives the result so far and runs its own checks. ANDing keeps a
          // failure found here even if the base class returns true.
          retVal &= super.isValid(context, retVal);

          return retVal;
     }


     // get the sub objects for validation or save
     protected List<ConfigBase> getAllConfigBaseObjects()
     {
          // Appends the source config to the objects the base class already returns, so it is
          // handled with them for validation or save.
          List<ConfigBase> retVal = super.getAllConfigBaseObjects();
          retVal.add(sourceConfig);
          return retVal;
     }


     /**
      * Loads Object from the REST interface
      *
      * @return
      */
     public boolean loadRESTObjects()
     {

          // load the REST object
          sourceConfig = MediaCacheSourceConfig.getObjectFromREST(sourceName, this.getClientSecurity());

          //return when complete
          return true;
     }

     /**
      * Fill the option lists used by the selection elements of the UI
      */
     public void loadOptions()
     {
          //Load Language resources
          ResourceBundle.getBundle("messages", currentLocale);

          // Each call builds a fresh list, so the repeated calls from loadUIData and commitUIData
          // never duplicate entries.
          sourceTypeOptions = new ArrayList<String>();

          sourceTypeOptions.add("File");

          sourceTypeOptions.add("HTTP");

          sourceTypeOptions.add("AmazonS3");

          sourceTypeOptions.add("Azure");

          minTTLDaysOptions = new ArrayList<String>();
          // Days run from 0 to 60 inclusive, 61 entries, unpadded to match the text loadUIData
          // writes.
          for (int i = 0; i <= 60; i++)
          {
               minTTLDaysOptions.add(i + "");
          }

          minTTLHoursOptions = new ArrayList<String>();
          // Hours run from 0 to 23, unpadded, as loadUIData writes them.
          for (int i = 0; i <= 23; i++)
          {
               minTTLHoursOptions.add(i + "");
          }

          minTTLMinutesOptions = new ArrayList<String>();
          // Minutes are two-digit strings 00 to 59: this loop adds the padded 00 to 09 and the
          // next adds 10 to 59. That matches the leftPad form in loadUIData, so 3 minutes is
          // stored and listed as 03.
          for (int i = 0; i <= 9; i++)
          {
               minTTLMinutesOptions.add("0" + i);
          }
          for (int i = 10; i <= 59; i++)
          {
               minTTLMinutesOptions.add(i + "");
          }

          minTTLSecondsOptions = new ArrayList<String>();
          // Seconds use the same two-digit 00 to 59 form as minutes.
          for (int i = 0; i <= 9; i++)
          {
               minTTLSecondsOptions.add("0" + i + "");
          }
          for (int i = 10; i <= 59; i++)
          {
               minTTLSecondsOptions.add(i + "");
          }

          // The max lists are built the same way as the min lists, but as separate list objects.
          maxTTLDaysOptions = new ArrayList<String>();
          for (int i = 0; i <= 60; i++)
          {
               maxTTLDaysOptions.add(i + "");
          }

          maxTTLHoursOptions = new ArrayList<String>();
          for (int i = 0; i <= 23; i++)
          {
               maxTTLHoursOptions.add(i + "");
          }

          maxTTLMinutesOptions = new ArrayList<String>();
          for (int i = 0; i <= 9; i++)
          {
               maxTTLMinutesOptions.add("0" + i);
          }
          for (int i = 10; i <= 59; i++)
          {
               maxTTLMinutesOptions.add(i + "");
          }

          maxTTLSecondsOptions = new ArrayList<String>();
          for (int i = 0; i <= 9; i++)
          {
               maxTTLSecondsOptions.add("0" + i + "");
          }
          for (int i = 10; i <= 59; i++)
          {
               maxTTLSecondsOptions.add(i + "");
          }

     }

     /**
      * Load data in the app object to data in the model used to drive the UI
      *
      * @return
      */
     public boolean loadUIData()
     {
          // first load the base class
          boolean retVal = super.loadUIData();
          // Options are loaded before the fields are copied, and they are loaded even when
          // sourceConfig is null.
          loadOptions();

          // load the UI data for the sub objects
          if (sourceConfig != null)
          {
               // set the UI data from the loaded object
               sourceName = sourceConfig.getName();
               // Copies the config into the bound fields, replacing whatever the form held;
               // sourceType, and basePath for http, must come back non-null for the branch below.
               sourceType = sourceConfig.getType();
               description = sourceConfig.getDescription();
               prefix = sourceConfig.getPrefix();
               basePath = sourceConfig.getBasePath();
               useS3BucketName = sourceConfig.isS3BucketNameInDomain();
               awsAccessKeyID = sourceConfig.getAwsAccessKeyId();
               awsSecretAccessKey = sourceConfig.getAwsSecretAccessKey();

               // An http source with an https: base path gets the SSL reader factory. Any other
               // http source leaves httpReaderFactoryClass and the Azure fields as they were.
               if (sourceType.toLowerCase().equals("http"))
               {
                    if (basePath.toLowerCase().startsWith("https:"))
                    {
                         httpReaderFactoryClass = "com.lanteza.wms.mediacache.impl.MediaCacheItemHTTPSSLReaderFactory";
                    }
               } else if (sourceType.toLowerCase().equals("azure"))
               {
                    // Azure sources get the blob factory and their three account fields from the
                    // config.
                    httpReaderFactoryClass = "com.lanteza.wms.mediacache.impl.MediaCacheItemHTTPAzureBlobFactory";
                    this.azureAccountKey = sourceConfig.getAzureAccountKey();
                    this.azureAccountName = sourceConfig.getAzureAccountName();
                    this.azureContainerName = sourceConfig.getAzureContainerName();
               } else
               {
                    // File, AmazonS3 and any other type clear the factory and Azure fields to
                    // empty strings.
                    httpReaderFactoryClass = "";
                    this.azureAccountKey = "";
                    this.azureAccountName = "";
                    this.azureContainerName = "";
               }

                     
               // break out the TTL into days, hours, mins and seconds - while calculating the time string
               this.minTTL = sourceConfig.getMinTimeToLive();
               // The config stores milliseconds; integer division turns them into whole seconds
               // and drops the rest, for example 1,500 ms becomes 1 s.
               this.minTTL = this.minTTL / 1000;
               this.maxTTL = sourceConfig.getMaxTimeToLive();
               this.maxTTL = this.maxTTL / 1000;
               
               // Each unit count starts at zero and is set only when its unit is reached.
               long days = 0;
               long hours = 0;
               long mins = 0;
               long secs = 0;

               // These defaults stand for any unit that is zero, since each part field is written
               // only inside its branch.
               this.minTTLDays = "0";
               this.minTTLHours = "0";
               this.minTTLMinutes = "00";
               this.minTTLSeconds = "00";
               this.minTTLstr = "";

               // Worked example with 93,784 s: dividing by 86,400 gives 1 day and leaves 7,384,
               // which gives 2 hours and leaves 184, which gives 3 minutes and leaves 4 seconds.
               // minTTLstr becomes 1 day 2:03:04 hh:mm:ss and the parts become 1, 2, 03 and 04.
               if (this.minTTL >= (60 * 60 * 24))
               {
                    days = this.minTTL / (60 * 60 * 24);
                    this.minTTLDays = days + "";
                    this.minTTLstr += days;
                    // Only counts above one take the plural; zero days is written as 0 days by the
                    // else branch.
                    if (days > 1)
                    {
                         this.minTTLstr += " days ";
                    } else
                    {
                         this.minTTLstr += " day ";
                    }
                    // Subtracting each unit as it is taken leaves this.minTTL holding the
                    // remainder for the next unit, and only the seconds at the end.
                    this.minTTL -= days * 60 * 60 * 24;
                    
               } else
               {
                    this.minTTLstr += "0 days ";
               }
               // Hours are not padded, for example 2:03:04, matching the unpadded hour options.
               if (this.minTTL >= (60 * 60))
               { // more than 1 hour, get the hours and decrement
                    hours = this.minTTL / (60 * 60);
                    this.minTTLHours = hours + "";
                    this.minTTLstr += hours + ":";
                    this.minTTL -= hours * 60 * 60;
               } else
               {
                    this.minTTLstr += "0:";
               }
               if (this.minTTL >= (60))
               { // more than 1 min, get the min and decrement
                    mins = this.minTTL / (60);
                    // leftPad turns 3 into 03 so the minute field equals a two-digit option.
                    // Minutes cannot exceed 59 here because whole hours were already removed.
                    this.minTTLstr += org.apache.commons.lang.StringUtils.leftPad(mins + "", 2, '0') + ":";
                    this.minTTLMinutes = org.apache.commons.lang.StringUtils.leftPad(mins + "", 2, '0');
                    this.minTTL -= mins * 60;
               } else
               {
                    this.minTTLstr += "00:";
               }
               // Whatever is left is under 60 seconds, so after padding it matches one of the 00
               // to 59 second options.
               secs = this.minTTL; // take whatever is left
               this.minTTLstr += org.apache.commons.lang.StringUtils.leftPad(secs + "", 2, '0');
               this.minTTLSeconds = org.apache.commons.lang.StringUtils.leftPad(secs + "", 2, '0');
               this.minTTLstr += " hh:mm:ss";

               
               days = 0;
               hours = 0;
               mins = 0;
               secs = 0;

               // The max TTL is split exactly like the min TTL, into its own fields and string.
               this.maxTTLDays = "0";
               this.maxTTLHours = "0";
               this.maxTTLMinutes = "00";
               this.maxTTLSeconds = "00";
               this.maxTTLstr = "";

               // For example, 3,600,000 ms is 3,600 s: under a day gives 0 days, then 1 hour with
               // nothing left, so the text is 0 days 1:00:00 hh:mm:ss.
               if (this.maxTTL >= (60 * 60 * 24))
               {
                    days = this.maxTTL / (60 * 60 * 24);
                    this.maxTTLDays = days + "";
                    this.maxTTLstr += days;
                    // As with the min TTL, 1 gives day and 2 or more give days.
                    if (days > 1)
                    {
                         this.maxTTLstr += " days ";
                    } else
                    {
                         this.maxTTLstr += " day ";
                    }
                    this.maxTTL -= days * 60 * 60 * 24;

               } else
               {
                    this.maxTTLstr += "0 days ";
               }
               if (this.maxTTL >= (60 * 60))
               { // more than 1 hour, get the hours and decrement
                    hours = this.maxTTL / (60 * 60);
                    this.maxTTLHours = hours + "";
                    this.maxTTLstr += hours + ":";
                    this.maxTTL -= hours * 60 * 60;
               } else
               {
                    this.maxTTLstr += "0:";
               }
               if (this.maxTTL >= (60))
               { // more than 1 min, get the min and decrement
                    mins = this.maxTTL / (60);
                    this.maxTTLstr += org.apache.commons.lang.StringUtils.leftPad(mins + "", 2, '0') + ":";
                    this.maxTTLMinutes = org.apache.commons.lang.StringUtils.leftPad(mins + "", 2, '0');
                    this.maxTTL -= mins * 60;
               } else
               {
                    this.maxTTLstr += "00:";
               }
               secs = this.maxTTL; // take whatever is left
               this.maxTTLstr += org.apache.commons.lang.StringUtils.leftPad(secs + "", 2, '0');
               this.maxTTLSeconds = org.apache.commons.lang.StringUtils.leftPad(secs + "", 2, '0');
               this.maxTTLstr += " hh:mm:ss";
          }

          // return the result
          return retVal;
     }

     /*
      * Set the default values for the model, return true if methods are to continue
      */
     public boolean setDefaults()
     {
          return true;
     }

     /**
      * Load data in the model used to drive the UI into the application objects
      *
      * @return
      */
     public boolean commitUIData()
     {
          // first commit the base class
          if (!super.commitUIData())
          {
               // A failure in the base class stops the commit before the config is created or
               // changed.
               return false;
          }

          // create the app object when a new object is being created
          if (action != null && action.equals("new"))
          {

               // create the sub object
               this.sourceConfig = new MediaCacheSourceConfig(sourceName);

          }

          // Rebuilds the option lists; the selected values such as minTTLDays are not touched.
          loadOptions();

          // commit the UI data to the sub objects
          // update the app objects with the UI data 
          sourceConfig.setName(sourceName);
          // The type is copied as chosen; the branches below compare it lower-cased, so it must
          // not be null.
          sourceConfig.setType(sourceType);
          sourceConfig.setDescription(description);

          // Slashes are adjusted on the model fields themselves before copying, so the form and
          // the config hold the same prefix and base path afterwards.
          this.prefix = fixFilePathSlashes(this.prefix);
          this.basePath = fixFilePathSlashes(this.basePath);

          sourceConfig.setPrefix(prefix);
          sourceConfig.setBasePath(basePath);
          // The S3 flag and AWS keys are copied for every type; only the amazons3 type adds them
          // to the config's save list in setFieldsToSave.
          sourceConfig.setS3BucketNameInDomain(useS3BucketName);
          sourceConfig.setAwsAccessKeyId(awsAccessKeyID);
          sourceConfig.setAwsSecretAccessKey(awsSecretAccessKey);

          // For http, an https: base path in any letter case selects the SSL reader factory, and
          // any other base path stores an empty factory name.
          if (sourceType.toLowerCase().equals("http"))
          {
               if (basePath.toLowerCase().startsWith("https:"))
               {
                    httpReaderFactoryClass = "com.lanteza.wms.mediacache.impl.MediaCacheItemHTTPSSLReaderFactory";
                    sourceConfig.setHttpReaderFactoryClass(httpReaderFactoryClass);
               } else
               {
                    httpReaderFactoryClass = "";
                    sourceConfig.setHttpReaderFactoryClass(httpReaderFactoryClass);
               }
          } else if (sourceType.toLowerCase().equals("azure"))
          {
               // Azure sources always get the blob factory and their three account values.
               httpReaderFactoryClass = "com.lanteza.wms.mediacache.impl.MediaCacheItemHTTPAzureBlobFactory";
               sourceConfig.setHttpReaderFactoryClass(httpReaderFactoryClass);
               sourceConfig.setAzureAccountKey(this.azureAccountKey);
               sourceConfig.setAzureAccountName(this.azureAccountName);
               sourceConfig.setAzureContainerName(this.azureContainerName);
               sourceConfig.setBasePath("https://" + this.azureAccountName + ".blob.core.windows.net/" + this.azureContainerName + "/");
          } else
          {
               // Other types store empty factory and Azure values, so no earlier Azure settings
               // stay on the config.
               sourceConfig.setHttpReaderFactoryClass("");
               sourceConfig.setAzureAccountKey("");
               sourceConfig.setAzureAccountName("");
               sourceConfig.setAzureContainerName("");
          }

          // add up the "duration" values as a TTL in milliseconds
          int days = 0;
          // int is wide enough for the seconds: the largest option, 60 days, is 5,184,000 seconds.
          int hours = 0;
          int mins = 0;
          int secs = 0;

          // parseInt throws NumberFormatException if a part is null or not a number. The padded
          // option values parse normally, for example 03 gives 3.
          days = Integer.parseInt(this.minTTLDays);
          hours = Integer.parseInt(this.minTTLHours);
          mins = Integer.parseInt(this.minTTLMinutes);
          secs = Integer.parseInt(this.minTTLSeconds);

          this.minTTL = 0;
          // Worked example: 1 day, 2 hours, 03 and 04 give 86,400 + 7,200 + 180 + 4 = 93,784
          // seconds, and loadUIData splits that back into the same parts.
          this.minTTL += days * 60 * 60 * 24;
          this.minTTL += hours * 60 * 60;
          this.minTTL += mins * 60;
          this.minTTL += secs;
          // The multiply runs on the long field, so large values do not overflow int; 60 days is
          // 5,184,000,000 ms, past the int range.
          this.minTTL = this.minTTL * 1000;

          sourceConfig.setMinTimeToLive(this.minTTL);

          // The max parts are summed the same way; for example 0, 1, 00 and 00 give 3,600 s and
          // then 3,600,000 ms.
          days = Integer.parseInt(this.maxTTLDays);
          hours = Integer.parseInt(this.maxTTLHours);
          mins = Integer.parseInt(this.maxTTLMinutes);
          secs = Integer.parseInt(this.maxTTLSeconds);

          this.maxTTL = 0;
          this.maxTTL += days * 60 * 60 * 24;
          this.maxTTL += hours * 60 * 60;
          this.maxTTL += mins * 60;
          this.maxTTL += secs;
          this.maxTTL = this.maxTTL * 1000;

          sourceConfig.setMaxTimeToLive(this.maxTTL);

          // return done status for commits
          return true;
     }

     /**
      * Rebuilds saveFieldList, which also turns on the matching isValid rules, and adds the
      * config-side names to sourceConfig; sourceType must be set first.
      */
     public void setFieldsToSave()
     {
          saveFieldList = new java.util.ArrayList<String>();
          // Model-side names, which isValid matches; description is listed but has no rule there.
          saveFieldList.add("sourceName");
          saveFieldList.add("description");
          saveFieldList.add("prefix");
          saveFieldList.add("basePath");
          saveFieldList.add("minTTL");
          saveFieldList.add("maxTTL");
          // The config uses its own names, for example name for sourceName and minTimeToLive for
          // minTTL, and it also lists type.
          sourceConfig.addToSaveFieldList("name");
          sourceConfig.addToSaveFieldList("type");
          sourceConfig.addToSaveFieldList("description");
          sourceConfig.addToSaveFieldList("prefix");
          sourceConfig.addToSaveFieldList("minTimeToLive");
          sourceConfig.addToSaveFieldList("maxTimeToLive");
          sourceConfig.addToSaveFieldList("basePath");
          // http adds only the reader factory; file adds nothing beyond the common fields.
          if (sourceType.toLowerCase().equals("http"))
          {
               sourceConfig.addToSaveFieldList("httpReaderFactoryClass");
               saveFieldList.add("httpReaderFactoryClass");
          }

          // azure adds the factory and the three account fields to both lists, which turns on the
          // account checks in isValid.
          if (sourceType.toLowerCase().equals("azure"))
          {
               sourceConfig.addToSaveFieldList("httpReaderFactoryClass");
               saveFieldList.add("httpReaderFactoryClass");
               sourceConfig.addToSaveFieldList("azureAccountKey");
               sourceConfig.addToSaveFieldList("azureAccountName");
               sourceConfig.addToSaveFieldList("azureContainerName");
               saveFieldList.add("azureAccountKey");
               saveFieldList.add("azureAccountName");
               saveFieldList.add("azureContainerName");
          }

          // amazons3 adds the bucket flag to the config list only. The two key names go on both
          // lists, so isValid's space checks run for them.
          if (sourceType.toLowerCase().equals("amazons3"))
          {
               sourceConfig.addToSaveFieldList("s3BucketNameInDomain");
               sourceConfig.addToSaveFieldList("awsAccessKeyId");
               sourceConfig.addToSaveFieldList("awsSecretAccessKey");
               saveFieldList.add("awsAccessKeyId");
               saveFieldList.add("awsSecretAccessKey");
          }

     }

}
