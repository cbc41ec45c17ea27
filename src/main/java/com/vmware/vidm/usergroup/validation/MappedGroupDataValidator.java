package com.vmware.vidm.usergroup.validation;

import com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * Validates {@link LdapIdentityGroup} annotated with {@link ValidMappedGroupData}
 */
public class MappedGroupDataValidator implements ConstraintValidator<ValidMappedGroupData, LdapIdentityGroup> {
    @Override
    public boolean isValid(LdapIdentityGroup ldapIdentityGroup, ConstraintValidatorContext constraintValidatorContext) {
        // if the group is selected, mapped group data will not be considered.
        if (ldapIdentityGroup.isSelected()) {
            return true;
        }
        // An unselected group passes only when its mapped group data is present and non-empty.
        return ldapIdentityGroup.getMappedGroupData() != null && !ldapIdentityGroup.getMappedGroupData()
                                                                                   .isEmpty();
    }

}
