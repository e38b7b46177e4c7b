/*
 * Holds one chat's properties as strings plus a list of its conversation members, and derives text
 * from them: getMembersAsString turns the members into a JSON array, and getChatTopic gives a
 * display title that falls back to the member names. Equality compares id, topic, both date-times,
 * chat type and members, but not tenantId.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import com.ixdaria.afc.cloud.IEntity;
import com.ixdaria.afc.util.CollectionUtil;
import com.ixdaria.afc.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Chat implements IEntity, Serializable
{

    protected String             id                  = null;
    protected String             topic               = null;
    protected String             createdDateTime     = null;
    protected String             lastUpdatedDateTime = null;
    protected String             chatType            = null;
    protected String             tenantId            = null;

    /**
     * Starts as an empty list, and setMembers only adds to it, so within this class it is not
     * null.
     */
    protected List<AadUserConversationMember> members = new ArrayList<AadUserConversationMember>();

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getTopic()
    {
        // A null topic reads as an empty string, so equals treats a null topic and an empty one as
        // the same.
        return topic != null ? topic : "";
    }

    public void setTopic(String topic)
    {
        this.topic = topic;
    }

    public String getCreatedDateTime()
    {
        return createdDateTime;
    }

    public void setCreatedDateTime(String createdDateTime)
    {
        this.createdDateTime = createdDateTime;
    }

    public String getLastUpdatedDateTime()
    {
        return lastUpdatedDateTime;
    }

    public void setLastUpdatedDateTime(String lastUpdatedDateTime)
    {
        this.lastUpdatedDateTime = lastUpdatedDateTime;
    }

    public String getChatType()
    {
        return chatType;
    }

    public void setChatType(String chatType)
    {
        this.chatType = chatType;
    }

    public String getTenantId()
    {
        return tenantId;
    }

    public void setTenantId(String tenantId)
    {
        this.tenantId = tenantId;
    }

    public List<AadUserConversationMember> getMembers()
    {
        return members;
    }

    public void setMembers(List<AadUserConversationMember> members)
    {
        // Appends to the existing list instead of replacing it: calling this twice with two
        // members each leaves four.
        this.members.addAll(members);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Chat))
        {
            return false;
        }

        // The instanceof test also returns false for null, so the typed overload below is reached
        // from here only with a non-null chat.
        return equals((Chat) o);
    }

    public boolean equals(Chat chat)
    {
        if (!StringUtil.isEqual(getId(), chat.getId()))
        {
            return false;
        }
        if (!StringUtil.isEqual(getTopic(), chat.getTopic()))
        {
            return false;
        }
        if (!StringUtil.isEqual(getCreatedDateTime(), chat.getCreatedDateTime()))
        {
            return false;
        }
        if (!StringUtil.isEqual(getLastUpdatedDateTime(), chat.getLastUpdatedDateTime()))
        {
            return false;
        }
        if (!StringUtil.isEqual(getChatType(), chat.getChatType()))
        {
            return false;
        }

        if (!CollectionUtil.isEqual(getMembers(), chat.getMembers()))
        {
            return false;
        }

        return true;
    }

    public String getMembersAsString()
    {
        // Each member becomes the JSON object from its toJSONObject, in list order; with no
        // members the result is "[]".
        JSONArray membersArray = new JSONArray();
        for (AadUserConversationMember member : members)
        {
            membersArray.put(member.toJSONObject());
        }
        return membersArray.toString();
    }

    public String getChatTopic()
    {
        if (members == null)
        {
            return "";
        }

        // use the topic if one is set
        if (topic != null && !topic.isEmpty())
        {
            return topic;
        }
        else // otherwise, join the display names of all members with commas.
        {
            // For members A and B with no topic, the loop yields "A, B": the separator is empty
            // before the first name and ", " after it. No members and no topic gives an empty
            // string.
            StringBuilder sb = new StringBuilder();
            String sep = "";
            for (AadUserConversationMember member : members)
            {
                sb.append(sep);
                sb.append(member.getDisplayName());
                sep = ", ";
            }
            return sb.toString();
        }
    }

}
