/*
 * Converts roles between the Role model and the RoleMedia, RoleReplaceMedia and RoleUpdateMedia
 * shapes, and also handles list and sub-role set forms. Every Role it builds comes from
 * RoleService.aRole(), so the service sets the starting state and the mapper copies over it only
 * the media fields that are present. List and set methods call the single-object methods once per
 * element, return null for a null container and keep one entry per input element. It is a Spring
 * component under the delegate qualifier, so a bean asking for RoleMapper with that qualifier
 * receives this plain mapper.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.RoleService;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.role.RoleMedia;
import com.vmware.vidm.accesscontrol.role.RoleReplaceMedia;
import com.vmware.vidm.accesscontrol.role.RoleUpdateMedia;
import com.vmware.vidm.accesscontrol.role.SubRoleMedia;
import com.vmware.vidm.accesscontrol.role.SubRoleRemovalMedia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier(value="delegate")
public class RoleMapperImpl_
implements RoleMapper {

    /**
     * Factory for new Role instances; every toRole overload and sub-role helper asks it for the
     * object to fill instead of constructing one.
     */
    @Autowired
    private RoleService roleService;

    /**
     * Each field is copied only when non-null, so a role with no description leaves RoleMedia's
     * description at its own default; the enabled flag is a nullable Boolean and follows the same
     * rule.
     */
    public RoleMedia toRoleMedia(Role role) {
        if (role == null) {
            return null;
        }
        RoleMedia roleMedia = new RoleMedia();
        if (role.getRoleName() != null) {
            roleMedia.setName(role.getRoleName());
        }
        if (role.isRoleEnabled() != null) {
            roleMedia.setActive(role.isRoleEnabled());
        }
        if (role.getDescription() != null) {
            roleMedia.setDescription(role.getDescription());
        }
        if (role.getDisplayName() != null) {
            roleMedia.setDisplayName(role.getDisplayName());
        }
        return roleMedia;
    }

    public Role toRole(RoleMedia roleMedia) {
        if (roleMedia == null) {
            return null;
        }
        Role role = this.roleService.aRole();
        // Active is copied as is, with no null check, unlike name, display name and description,
        // so the media's value always replaces the flag aRole() set.
        role.setRoleEnabled(roleMedia.getActive());
        if (roleMedia.getName() != null) {
            role.setRoleName(roleMedia.getName());
        }
        if (roleMedia.getDisplayName() != null) {
            role.setDisplayName(roleMedia.getDisplayName());
        }
        if (roleMedia.getDescription() != null) {
            role.setDescription(roleMedia.getDescription());
        }
        return role;
    }

    /**
     * The replace form never sets the role name, so the result keeps whatever name aRole() gives
     * it; the other three fields overwrite only when present.
     */
    public Role toRole(RoleReplaceMedia roleReplaceMedia) {
        if (roleReplaceMedia == null) {
            return null;
        }
        Role role = this.roleService.aRole();
        if (roleReplaceMedia.getActive() != null) {
            role.setRoleEnabled(roleReplaceMedia.getActive());
        }
        if (roleReplaceMedia.getDisplayName() != null) {
            role.setDisplayName(roleReplaceMedia.getDisplayName());
        }
        if (roleReplaceMedia.getDescription() != null) {
            role.setDescription(roleReplaceMedia.getDescription());
        }
        return role;
    }

    /**
     * Same field handling as the replace form: name is not copied and null fields are skipped.
     */
    public Role toRole(RoleUpdateMedia roleUpdateMedia) {
        if (roleUpdateMedia == null) {
            return null;
        }
        Role role = this.roleService.aRole();
        if (roleUpdateMedia.getActive() != null) {
            role.setRoleEnabled(roleUpdateMedia.getActive());
        }
        if (roleUpdateMedia.getDisplayName() != null) {
            role.setDisplayName(roleUpdateMedia.getDisplayName());
        }
        if (roleUpdateMedia.getDescription() != null) {
            role.setDescription(roleUpdateMedia.getDescription());
        }
        return role;
    }

    /**
     * The result is sized to the input, and a null element maps to a null entry because
     * toRoleMedia returns null for it.
     */
    public List<RoleMedia> toMediaList(List<Role> list) {
        if (list == null) {
            return null;
        }
        ArrayList<RoleMedia> list2 = new ArrayList<RoleMedia>(list.size());
        Iterator<Role> iterator = list.iterator();
        while (iterator.hasNext()) {
            list2.add(this.toRoleMedia(iterator.next()));
        }
        return list2;
    }

    /**
     * Mirror of toMediaList using toRole(RoleMedia); element order follows the input list's
     * iterator.
     */
    public List<Role> toRoleList(List<RoleMedia> list) {
        if (list == null) {
            return null;
        }
        ArrayList<Role> list2 = new ArrayList<Role>(list.size());
        Iterator<RoleMedia> iterator = list.iterator();
        while (iterator.hasNext()) {
            list2.add(this.toRole(iterator.next()));
        }
        return list2;
    }

    /**
     * One Role is built per set element, in the set's iteration order, so any ordering comes from
     * the Set implementation the caller passes.
     */
    @Override
    public List<Role> toSubRoleList(Set<SubRoleMedia> set) {
        if (set == null) {
            return null;
        }
        ArrayList<Role> list = new ArrayList<Role>(set.size());
        for (SubRoleMedia subRoleMedia : set) {
            list.add(this.subRoleMediaToRole(subRoleMedia));
        }
        return list;
    }

    @Override
    public List<Role> toSubRoleRemovalList(Set<SubRoleRemovalMedia> set) {
        if (set == null) {
            return null;
        }
        ArrayList<Role> list = new ArrayList<Role>(set.size());
        for (SubRoleRemovalMedia subRoleRemovalMedia : set) {
            list.add(this.subRoleRemovalMediaToRole(subRoleRemovalMedia));
        }
        return list;
    }

    protected Role subRoleMediaToRole(SubRoleMedia subRoleMedia) {
        if (subRoleMedia == null) {
            return null;
        }
        Role role = this.roleService.aRole();
        return role;
    }

    protected Role subRoleRemovalMediaToRole(SubRoleRemovalMedia subRoleRemovalMedia) {
        if (subRoleRemovalMedia == null) {
            return null;
        }
        Role role = this.roleService.aRole();
        return role;
    }
}
