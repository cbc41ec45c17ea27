/*
 * Delegate rule mapper registered under the "delegate" qualifier. It copies resources, actions and
 * advice from a Rule and leaves conditions to the decorator. It returns null for null input.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.Rule;
import com.vmware.vidm.accesscontrol.model.TokenRule;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class RuleInTokenMapperImpl_ implements RuleInTokenMapper {

    @Override
    public TokenRule toTokenRule(Rule source) {
        if ( source == null ) {
            return null;
        }

        TokenRule tokenRule = new TokenRule();

        // Each list is copied into a new ArrayList, so later changes to the source rule's lists do
        // not reach the token rule. A null list leaves the field unset.
        List<String> list = source.getResources();
        if ( list != null ) {
            tokenRule.setResources( new ArrayList<String>( list ) );
        }
        List<String> list1 = source.getActions();
        if ( list1 != null ) {
            tokenRule.setActions( new ArrayList<String>( list1 ) );
        }
        tokenRule.setAdvice( source.getAdvice() );

        return tokenRule;
    }

    @Override
    public List<TokenRule> toTokenRule(List<Rule> source) {
        if ( source == null ) {
            return null;
        }

        // Each element goes through this class's own single-rule method, so rules in this list
        // carry no conditions. Null elements become null entries, and the order and size of the
        // source are kept.
        List<TokenRule> list = new ArrayList<TokenRule>( source.size() );
        for ( Rule rule : source ) {
            list.add( toTokenRule( rule ) );
        }

        return list;
    }
}
