/*
 * Wraps BusinessDataUtils for external content types. Deleting a content type also removes its
 * LobSystem, listing gathers enabled types across all LobSystems, and getLobSystem resolves a
 * LobSystem from a content type's lobSystemId property.
 */
package com.renronor.share;

import com.ixdaria.afc.cloud.office365.sharepoint.SharePointClient;
import com.ixdaria.alrero.BusinessDataUtils;
import com.ixdaria.alrero.ExternalContentType;
import com.ixdaria.alrero.LobSystem;
import com.ixdaria.alrero.TypeProperty;

import java.util.LinkedList;
import java.util.List;

public class SiteContentTypes
{
    /**
     * The content type is deleted before its LobSystem, and a type with no LobSystem skips the
     * second call. If the first call throws, the LobSystem is left in place.
     */
    public static void deleteContentType( SharePointClient client, String url, ExternalContentType contentType, RequestContext req ) throws Exception 
    {
        BusinessDataUtils.deleteContentType( client, url, contentType, req );
        LobSystem lobSystem = contentType.getLobSystem();
        if ( lobSystem != null )
        {
            BusinessDataUtils.deleteLobSystem( client, url, lobSystem, req );
        }
    }

    public static List<ExternalContentType> listContentTypes( SharePointClient client, String url, RequestContext req ) throws Exception
    {
        List<ExternalContentType> ret = new LinkedList<ExternalContentType>();
        // The 0 is passed through to listLobSystems as is. A null list of LobSystems or of types
        // is treated as empty, so the result is never null.
        List<LobSystem> lobSystems = BusinessDataUtils.listLobSystems( client, url, 0, req );
        if ( lobSystems != null )
        {
            for ( LobSystem lobSystem : lobSystems )
            {
                List<ExternalContentType> types = BusinessDataUtils.listContentTypes( client, url, lobSystem, req );
                if ( types != null )
                {
                    for ( ExternalContentType type : types )
                    {
                        // Disabled types are dropped, so the result can hold fewer types than the
                        // LobSystems return.
                        if ( !type.isEnabled() ) continue;
                        ret.add( type );
                    }
                }
            }
        }
        return ret;
    }

    public static ExternalContentType getContentType( SharePointClient client, String url, String typeId, String contentTypeId, RequestContext req ) throws Exception
    {
        return BusinessDataUtils.getContentType( client, url, typeId, contentTypeId, req );
    }

    public static LobSystem getLobSystem( SharePointClient client, String url, ExternalContentType contentType, RequestContext req ) throws Exception
    {
        // Reads the LobSystem id from the lobSystemId property. A content type without that
        // property fails with a checked Exception before any lookup is made.
        TypeProperty property = contentType.getProperty( "lobSystemId" );
        if( property == null )
        {
            throw new Exception("No \"lobSystemId\" property is found");
        }
        
        return BusinessDataUtils.getLobSystem( client, url, property.getValue(), req );
    }

    public static ExternalContentType createContentType( SharePointClient client, String url, LobSystem lobSystem, ExternalContentType type, String externalName, String visibleName, String description, RequestContext req ) throws Exception 
    {
        // Forwards all arguments with a fixed 0 in the fourth position, the same constant that
        // listContentTypes passes to listLobSystems.
        return BusinessDataUtils.createContentType( client, url, lobSystem, type, 0, externalName, visibleName, description, req );
    }
}
