/*
 * Copies a login result between its model and REST media forms: scalar fields directly, and
 * collections as new lists and maps. The UI element list is the only collection whose elements are
 * converted rather than shared; each element goes through the injected UIElementMetadataMapper.
 * Both directions return null for null input and skip the setter when a collection is null. The
 * model's rawResponse is left unset, so a round trip through media loses it.
 */
package com.vmware.vidm.common.auth.rest.mapper;

import com.vmware.vidm.common.auth.model.Attribute;
import com.vmware.vidm.common.auth.model.LoginResponse;
import com.vmware.vidm.common.auth.model.SamlAttribute;
import com.vmware.vidm.common.auth.model.UIElementMetadata;
import com.vmware.vidm.common.auth.rest.media.LoginResponseMedia;
import com.vmware.vidm.common.auth.rest.media.UIElementMetadataMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LoginResponseMapperImpl implements LoginResponseMapper {

    /**
     * Field injection means the bean works only when Spring builds it. An instance created with
     * new has a null mapper and throws NullPointerException on the first non-empty UI element
     * list; null and empty lists never touch the mapper.
     */
    @Autowired
    private UIElementMetadataMapper uIElementMetadataMapper;

    @Override
    public LoginResponseMedia toMedia(LoginResponse loginResponse) {
        if ( loginResponse == null ) {
            return null;
        }

        LoginResponseMedia loginResponseMedia = new LoginResponseMedia();

        // Scalar fields, including the password and SAML assertion, are copied as is, by
        // reference.
        loginResponseMedia.setStatus( loginResponse.getStatus() );
        loginResponseMedia.setResponseType( loginResponse.getResponseType() );
        loginResponseMedia.setErrorCode( loginResponse.getErrorCode() );
        loginResponseMedia.setNameId( loginResponse.getNameId() );
        loginResponseMedia.setEmail( loginResponse.getEmail() );
        loginResponseMedia.setNameIdFormat( loginResponse.getNameIdFormat() );
        loginResponseMedia.setFirstname( loginResponse.getFirstname() );
        loginResponseMedia.setLastname( loginResponse.getLastname() );
        loginResponseMedia.setDomain( loginResponse.getDomain() );
        loginResponseMedia.setSamlAssertion( loginResponse.getSamlAssertion() );
        loginResponseMedia.setPassword( loginResponse.getPassword() );
        loginResponseMedia.setErrorMessage( loginResponse.getErrorMessage() );
        loginResponseMedia.setJITEnabled( loginResponse.isJITEnabled() );
        // A new HashMap means later edits to the model's map do not change the media; a null map
        // leaves the media's default in place.
        Map<String, String> map = loginResponse.getAdditionalAttributes();
        if ( map != null ) {
            loginResponseMedia.setAdditionalAttributes( new HashMap<String, String>( map ) );
        }
        // Converted element by element; a null list stays null rather than becoming empty.
        loginResponseMedia.setUiElementMetadataList( uIElementMetadataListToUIElementMetadataMediaList( loginResponse.getUiElementMetadataList() ) );
        // SamlAttribute and Attribute objects are not converted. The new lists hold the same
        // element objects, so changing one attribute changes it on both sides.
        List<SamlAttribute> list1 = loginResponse.getSamlResponseAttributes();
        if ( list1 != null ) {
            loginResponseMedia.setSamlResponseAttributes( new ArrayList<SamlAttribute>( list1 ) );
        }
        List<Attribute> list2 = loginResponse.getAdapterResponseAttributes();
        if ( list2 != null ) {
            loginResponseMedia.setAdapterResponseAttributes( new ArrayList<Attribute>( list2 ) );
        }

        return loginResponseMedia;
    }

    @Override
    public LoginResponse fromMedia(LoginResponseMedia loginResponseMedia) {
        if ( loginResponseMedia == null ) {
            return null;
        }

        // rawResponse is never set here, so it keeps whatever default LoginResponse gives it.
        LoginResponse loginResponse = new LoginResponse();

        loginResponse.setStatus( loginResponseMedia.getStatus() );
        loginResponse.setResponseType( loginResponseMedia.getResponseType() );
        loginResponse.setErrorCode( loginResponseMedia.getErrorCode() );
        loginResponse.setNameId( loginResponseMedia.getNameId() );
        loginResponse.setErrorMessage( loginResponseMedia.getErrorMessage() );
        loginResponse.setEmail( loginResponseMedia.getEmail() );
        loginResponse.setNameIdFormat( loginResponseMedia.getNameIdFormat() );
        loginResponse.setFirstname( loginResponseMedia.getFirstname() );
        loginResponse.setLastname( loginResponseMedia.getLastname() );
        Map<String, String> map = loginResponseMedia.getAdditionalAttributes();
        if ( map != null ) {
            loginResponse.setAdditionalAttributes( new HashMap<String, String>( map ) );
        }
        // Every element in the result has a null validateTypeCallback, because the element mapper
        // ignores that field.
        loginResponse.setUiElementMetadataList( uIElementMetadataMediaListToUIElementMetadataList( loginResponseMedia.getUiElementMetadataList() ) );
        loginResponse.setDomain( loginResponseMedia.getDomain() );
        loginResponse.setSamlAssertion( loginResponseMedia.getSamlAssertion() );
        List<SamlAttribute> list1 = loginResponseMedia.getSamlResponseAttributes();
        if ( list1 != null ) {
            loginResponse.setSamlResponseAttributes( new ArrayList<SamlAttribute>( list1 ) );
        }
        List<Attribute> list2 = loginResponseMedia.getAdapterResponseAttributes();
        if ( list2 != null ) {
            loginResponse.setAdapterResponseAttributes( new ArrayList<Attribute>( list2 ) );
        }
        loginResponse.setPassword( loginResponseMedia.getPassword() );
        loginResponse.setJITEnabled( loginResponseMedia.isJITEnabled() );

        return loginResponse;
    }

    /**
     * Keeps size and order, and a null element becomes a null entry because the element mapper
     * returns null for null. For example, a list of three elements yields a three-entry media
     * list, while an empty list yields a new empty list without any mapper call.
     */
    protected List<UIElementMetadataMedia> uIElementMetadataListToUIElementMetadataMediaList(List<UIElementMetadata> list) {
        if ( list == null ) {
            return null;
        }

        List<UIElementMetadataMedia> list1 = new ArrayList<UIElementMetadataMedia>( list.size() );
        for ( UIElementMetadata uIElementMetadata : list ) {
            list1.add( uIElementMetadataMapper.toMedia( uIElementMetadata ) );
        }

        return list1;
    }

    /**
     * Mirror of the method above, with the same null, empty and ordering behaviour.
     */
    protected List<UIElementMetadata> uIElementMetadataMediaListToUIElementMetadataList(List<UIElementMetadataMedia> list) {
        if ( list == null ) {
            return null;
        }

        List<UIElementMetadata> list1 = new ArrayList<UIElementMetadata>( list.size() );
        for ( UIElementMetadataMedia uIElementMetadataMedia : list ) {
            list1.add( uIElementMetadataMapper.fromMedia( uIElementMetadataMedia ) );
        }

        return list1;
    }
}
