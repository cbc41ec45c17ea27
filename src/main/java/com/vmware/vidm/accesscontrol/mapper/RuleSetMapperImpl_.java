/*
 * Field-by-field rule-set mapper registered under "delegate", which the decorator wraps. Outbound,
 * a model RuleSet becomes RuleSetMedia or RuleSetV2Media; inbound, either media version becomes a
 * RuleSetDb entity. Rules inside a rule set are converted by the injected RuleMapper, using the V1
 * or V2 method that matches the media version. Every method returns null for null input, and the
 * list methods keep order and size.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.accesscontrol.RuleSetV2Media;
import com.vmware.vidm.accesscontrol.db.entity.RuleSetDb;
import com.vmware.vidm.accesscontrol.model.RuleSet;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class RuleSetMapperImpl_ implements RuleSetMapper {

    /**
     * Converts the nested rules; the toRest/fromRest and toRestV2/fromRestV2 pairs must be used
     * with the matching media version.
     */
    @Autowired
    private RuleMapper ruleMapper;

    /**
     * Copies the id, name, description, disabled flag, built-in flag and tag; this output carries
     * no links until the decorator adds them.
     */
    @Override
    public RuleSetMedia toMedia(RuleSet source) {
        if ( source == null ) {
            return null;
        }

        RuleSetMedia ruleSetMedia = new RuleSetMedia();

        ruleSetMedia.setId( source.getId() );
        ruleSetMedia.setName( source.getName() );
        ruleSetMedia.setDescription( source.getDescription() );
        ruleSetMedia.setDisabled( source.isDisabled() );
        ruleSetMedia.setRules(ruleMapper.toRest( source.getRules() ));
        ruleSetMedia.setBuiltIn( source.isBuiltIn() );
        ruleSetMedia.setTag( source.getTag() );

        return ruleSetMedia;
    }

    @Override
    public RuleSetV2Media toMediaV2(RuleSet source) {
        if ( source == null ) {
            return null;
        }

        RuleSetV2Media ruleSetV2Media = new RuleSetV2Media();

        ruleSetV2Media.setId( source.getId() );
        ruleSetV2Media.setName( source.getName() );
        ruleSetV2Media.setDescription( source.getDescription() );
        ruleSetV2Media.setDisabled( source.isDisabled() );
        ruleSetV2Media.setRules(ruleMapper.toRestV2( source.getRules() ));
        ruleSetV2Media.setBuiltIn( source.isBuiltIn() );
        ruleSetV2Media.setTag( source.getTag() );

        return ruleSetV2Media;
    }

    /**
     * The built-in flag is not copied inbound, so media input cannot set it on the entity; only
     * the id, name, description, disabled flag, tag and rules are copied.
     */
    @Override
    public RuleSetDb fromMedia(RuleSetMedia source) {
        if ( source == null ) {
            return null;
        }

        RuleSetDb ruleSetDb = new RuleSetDb();

        ruleSetDb.setId( source.getId() );
        ruleSetDb.setName( source.getName() );
        ruleSetDb.setDescription( source.getDescription() );
        ruleSetDb.setDisabled( source.isDisabled() );
        ruleSetDb.setTag( source.getTag() );
        ruleSetDb.setRules(ruleMapper.fromRest( source.getRules() ));

        return ruleSetDb;
    }

    /**
     * Same as fromMedia, except that the rules go through fromRestV2.
     */
    @Override
    public RuleSetDb fromMediaV2(RuleSetV2Media source) {
        if ( source == null ) {
            return null;
        }

        RuleSetDb ruleSetDb = new RuleSetDb();

        ruleSetDb.setId( source.getId() );
        ruleSetDb.setName( source.getName() );
        ruleSetDb.setDescription( source.getDescription() );
        ruleSetDb.setDisabled( source.isDisabled() );
        ruleSetDb.setTag( source.getTag() );
        ruleSetDb.setRules(ruleMapper.fromRestV2( source.getRules() ));

        return ruleSetDb;
    }

    /**
     * Calls this class's own toMedia for each element, so lists built here have no links; the
     * decorator's list method is the one that adds them.
     */
    @Override
    public List<RuleSetMedia> toMedia(List<RuleSet> source) {
        if ( source == null ) {
            return null;
        }

        List<RuleSetMedia> list = new ArrayList<RuleSetMedia>( source.size() );
        for ( RuleSet ruleSet : source ) {
            list.add( toMedia( ruleSet ) );
        }

        return list;
    }

    @Override
    public List<RuleSetV2Media> toMediaV2(List<RuleSet> source) {
        if ( source == null ) {
            return null;
        }

        List<RuleSetV2Media> list = new ArrayList<RuleSetV2Media>( source.size() );
        for ( RuleSet ruleSet : source ) {
            list.add( toMediaV2( ruleSet ) );
        }

        return list;
    }
}
