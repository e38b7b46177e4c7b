/*
 * Carries the properties of a group as plain fields, most of them nullable so that an unset value
 * stays distinct from false, zero or empty. Scalar and list properties are replaced whole through
 * setters. Owners, members and transitive members instead start as empty lists that callers grow
 * one user at a time with the add methods. Owners and members can also be rendered as a JSON array
 * string built from each user's toJSONObject.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import com.ixdaria.afc.cloud.IEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Group implements IEntity, Serializable
{
    /**
     * Date-times here and below are held as the strings given, with no parsing or checking.
     */
    protected String    classification              = null;
    protected String    createdDateTime             = null;

    protected String    deletedDateTime             = null;

    protected String    description                 = null;
    protected String    displayName                 = null;

    private String      expirationDateTime          = null;
    /**
     * Unlike owners and members, this and the other list properties stay null until a setter
     * supplies a list, so callers must check for null before iterating them.
     */
    private List<String> groupTypes                 = null;

    /**
     * Boxed Boolean fields have three states: null means the value was never set, which is
     * distinct from false.
     */
    private Boolean      hasMembersWithLicenseErrors = null;

    /**
     * Protected, like a few other fields here, so subclasses can read and assign it without the
     * accessors.
     */
    protected String    id                          = null;

    protected String    mail                        = null;

    private Boolean      mailEnabled = null;

    private String      membershipRule = null;

    private String      membershipRuleProcessingState = null;
    private String      onPremisesSamAccountName = null;
    private String      onPremisesSecurityIdentifier = null;

    /**
     * Kept as a String rather than a Boolean, so any text given is stored as it is.
     */
    private String      onPremisesSyncEnabled = null;
    private String      preferredDataLocation = null;

    private String      preferredLanguage = null;
    private List<String> proxyAddresses = null;
    private String      renewedDateTime = null;
    private List<String> resourceBehaviorOptions = null;
    private List<String> resourceProvisioningOptions = null;
    private Boolean      securityEnabled = null;
    private String      securityIdentifier = null;
    private String      theme = null;

    protected String           mailNickname  = null;
    private String             visibility = null;
    private Boolean            allowExternalSenders = null;
    /**
     * List setters keep the caller's list reference, so later changes to that list show through
     * this group.
     */
    private List<AssignedLabel> assignedLabels = null;

    private List<AssignedLicense> assignedLicenses = null;
    private Boolean                   hideFromAddressLists = null;

    private Boolean                   hideFromOutlookClients = null;
    private Boolean                   isSubscribedByMail = null;

    private String                    licenseProcessingState = null;
    /**
     * A primitive int, so it reads 0 when never set rather than null.
     */
    private int                       unseenCount = 0;
    /**
     * These three lists are created in the constructor and have no setters; they are filled only
     * through addOwner, addMember and addTransitiveMembers.
     */
    protected List<User>              owners = null;
    protected List<User>              members = null;

    protected List<User>              transitiveMembers = null;

    /**
     * Creating the user lists here is what lets the add methods and the string builders run on a
     * new Group without null checks.
     */
    public Group()
    {
        owners = new ArrayList<User>();
        members = new ArrayList<User>();
        transitiveMembers = new ArrayList<User>();
    }

    public String getClassification()
    {
        return classification;
    }

    public void setClassification(String classification)
    {
        this.classification = classification;
    }

    public String getCreatedDateTime()
    {
        return createdDateTime;
    }

    public void setCreatedDateTime(String createdDateTime)
    {
        this.createdDateTime = createdDateTime;
    }

    public String getDeletedDateTime()
    {
        return deletedDateTime;
    }

    public void setDeletedDateTime(String deletedDateTime)
    {
        this.deletedDateTime = deletedDateTime;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getExpirationDateTime()
    {
        return expirationDateTime;
    }

    public void setExpirationDateTime(String expirationDateTime)
    {
        this.expirationDateTime = expirationDateTime;
    }

    public List<String> getGroupTypes()
    {
        return groupTypes;
    }

    public void setGroupTypes(List<String> groupTypes)
    {
        // Stores the given list itself, not a copy; passing null returns the property to unset.
        this.groupTypes = groupTypes;
    }

    public Boolean getHasMembersWithLicenseErrors()
    {
        return hasMembersWithLicenseErrors;
    }

    public void setHasMembersWithLicenseErrors(Boolean hasMembersWithLicenseErrors)
    {
        this.hasMembersWithLicenseErrors = hasMembersWithLicenseErrors;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getMail()
    {
        return mail;
    }

    public void setMail(String mail)
    {
        this.mail = mail;
    }

    /**
     * Returns the boxed value, so unboxing it straight into a boolean throws NullPointerException
     * when it was never set.
     */
    public Boolean getMailEnabled()
    {
        return mailEnabled;
    }

    public void setMailEnabled(Boolean mailEnabled)
    {
        this.mailEnabled = mailEnabled;
    }

    public String getMembershipRule()
    {
        return membershipRule;
    }

    public void setMembershipRule(String membershipRule)
    {
        this.membershipRule = membershipRule;
    }

    public String getMembershipRuleProcessingState()
    {
        return membershipRuleProcessingState;
    }

    public void setMembershipRuleProcessingState(String membershipRuleProcessingState)
    {
        this.membershipRuleProcessingState = membershipRuleProcessingState;
    }

    public String getOnPremisesSamAccountName()
    {
        return onPremisesSamAccountName;
    }

    public void setOnPremisesSamAccountName(String onPremisesSamAccountName)
    {
        this.onPremisesSamAccountName = onPremisesSamAccountName;
    }

    public String getOnPremisesSecurityIdentifier()
    {
        return onPremisesSecurityIdentifier;
    }

    public void setOnPremisesSecurityIdentifier(String onPremisesSecurityIdentifier)
    {
        this.onPremisesSecurityIdentifier = onPremisesSecurityIdentifier;
    }

    public String getOnPremisesSyncEnabled()
    {
        return onPremisesSyncEnabled;
    }

    public void setOnPremisesSyncEnabled(String onPremisesSyncEnabled)
    {
        this.onPremisesSyncEnabled = onPremisesSyncEnabled;
    }

    public String getPreferredDataLocation()
    {
        return preferredDataLocation;
    }

    public void setPreferredDataLocation(String preferredDataLocation)
    {
        this.preferredDataLocation = preferredDataLocation;
    }

    public String getPreferredLanguage()
    {
        return preferredLanguage;
    }

    public void setPreferredLanguage(String preferredLanguage)
    {
        this.preferredLanguage = preferredLanguage;
    }

    public List<String> getProxyAddresses()
    {
        return proxyAddresses;
    }

    public void setProxyAddresses(List<String> proxyAddresses)
    {
        this.proxyAddresses = proxyAddresses;
    }

    public String getRenewedDateTime()
    {
        return renewedDateTime;
    }

    public void setRenewedDateTime(String renewedDateTime)
    {
        this.renewedDateTime = renewedDateTime;
    }

    public List<String> getResourceBehaviorOptions()
    {
        return resourceBehaviorOptions;
    }

    public void setResourceBehaviorOptions(List<String> resourceBehaviorOptions)
    {
        this.resourceBehaviorOptions = resourceBehaviorOptions;
    }

    public List<String> getResourceProvisioningOptions()
    {
        return resourceProvisioningOptions;
    }

    public void setResourceProvisioningOptions(List<String> resourceProvisioningOptions)
    {
        this.resourceProvisioningOptions = resourceProvisioningOptions;
    }

    public Boolean getSecurityEnabled()
    {
        return securityEnabled;
    }

    public void setSecurityEnabled(Boolean securityEnabled)
    {
        this.securityEnabled = securityEnabled;
    }

    public String getSecurityIdentifier()
    {
        return securityIdentifier;
    }

    public void setSecurityIdentifier(String securityIdentifier)
    {
        this.securityIdentifier = securityIdentifier;
    }

    public String getTheme()
    {
        return theme;
    }

    public void setTheme(String theme)
    {
        this.theme = theme;
    }

    public String getMailNickname()
    {
        return mailNickname;
    }

    public void setMailNickname(String mailNickname)
    {
        this.mailNickname = mailNickname;
    }

    public String getVisibility()
    {
        return visibility;
    }

    public void setVisibility(String visibility)
    {
        this.visibility = visibility;
    }

    public Boolean getAllowExternalSenders()
    {
        return allowExternalSenders;
    }

    public void setAllowExternalSenders(Boolean allowExternalSenders)
    {
        this.allowExternalSenders = allowExternalSenders;
    }

    public List<AssignedLabel> getAssignedLabels()
    {
        return assignedLabels;
    }

    public void setAssignedLabels(List<AssignedLabel> assignedLabels)
    {
        // Passing null clears the labels back to the unset state; getAssignedLabels then returns
        // null.
        this.assignedLabels = assignedLabels;
    }

    public List<AssignedLicense> getAssignedLicenses()
    {
        return assignedLicenses;
    }

    public void setAssignedLicenses(List<AssignedLicense> assignedLicenses)
    {
        this.assignedLicenses = assignedLicenses;
    }

    public Boolean getHideFromAddressLists()
    {
        return hideFromAddressLists;
    }

    public void setHideFromAddressLists(Boolean hideFromAddressLists)
    {
        this.hideFromAddressLists = hideFromAddressLists;
    }

    public Boolean getHideFromOutlookClients()
    {
        return hideFromOutlookClients;
    }

    public void setHideFromOutlookClients(Boolean hideFromOutlookClients)
    {
        this.hideFromOutlookClients = hideFromOutlookClients;
    }

    /**
     * The getter and setter drop the is prefix of the isSubscribedByMail field.
     */
    public Boolean getSubscribedByMail()
    {
        return isSubscribedByMail;
    }

    public void setSubscribedByMail(Boolean isSubscribedByMail)
    {
        this.isSubscribedByMail = isSubscribedByMail;
    }

    public String getLicenseProcessingState()
    {
        return licenseProcessingState;
    }

    public void setLicenseProcessingState(String licenseProcessingState)
    {
        this.licenseProcessingState = licenseProcessingState;
    }

    public int getUnseenCount()
    {
        return unseenCount;
    }

    public void setUnseenCount(int unseenCount)
    {
        // Any int is accepted as given, including negatives.
        this.unseenCount = unseenCount;
    }

    /**
     * Appends without checking for duplicates, so adding the same user twice lists it twice.
     */
    public void addOwner(User owner)
    {
        owners.add(owner);
    }

    public List<User> getOwners()
    {
        // Returns the live list, so changes made through it change this group's owners.
        return owners;
    }

    public String getOwnersAsString()
    {
        // Each owner contributes the JSON object from its toJSONObject, in list order. With no
        // owners the result is "[]"; with two it is an array of two objects.
        JSONArray ownersArray = new JSONArray();
        for (User owner : owners)
        {
            ownersArray.put(owner.toJSONObject());
        }
        return ownersArray.toString();
    }

    public void addMember(User member)
    {
        // Like addOwner, appends to the list made in the constructor. Members added here are the
        // ones getMembersAsString serializes, while transitive members are kept apart.
        members.add(member);
    }

    public List<User> getMembers()
    {
        // Returns the same live list that addMember appends to.
        return members;
    }

    public String getMembersAsString()
    {
        JSONArray membersArray = new JSONArray();
        for (User member : members)
        {
            // User.toJSONObject decides which user fields appear in each element.
            membersArray.put(member.toJSONObject());
        }
        return membersArray.toString();
    }

    /**
     * Despite the plural name, each call adds a single user. This list has no matching string
     * method.
     */
    public void addTransitiveMembers(User transitiveMember)
    {
        transitiveMembers.add(transitiveMember);
    }

    public List<User> getTransitiveMembers()
    {
        return transitiveMembers;
    }

}
