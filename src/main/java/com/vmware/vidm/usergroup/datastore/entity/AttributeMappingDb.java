/*
 * JPA entity for one row of UGS_AttributeMapping, exposed through the AttributeMapping interface,
 * that pairs an attribute name with a directory config id and a directory name. The mapping
 * annotations sit on the getters, so the persistence provider reads and writes state through the
 * getter/setter pairs rather than the fields. The id is drawn from the sequence behind
 * attributemapping_id_gen when the row is first persisted, and the provider can fetch 51 values
 * per sequence call.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.usergroup.model.business.AttributeMapping;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.SequenceGenerators;
import jakarta.persistence.Table;

import javax.annotation.Nullable;

@Entity @Table(name = "\"UGS_AttributeMapping\"") @SequenceGenerators(value = {
		@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_AttributeMapping_internalId_seq\"", allocationSize = 51, initialValue = 101),
		@SequenceGenerator(name = "attributemapping_id_gen", sequenceName = "UGS_AttributeMapping_id_seq", allocationSize = 51, initialValue = 101)
})
public class AttributeMappingDb implements AttributeMapping {

	private Integer id;
	private Integer directoryConfigId;
	private String directoryName;
	private String attrName;

	public AttributeMappingDb(){
		
	}
	
	// The id and config id arrive as primitive ints and are auto-boxed, so unlike the no-arg
	// constructor this one can never leave them null.
	public AttributeMappingDb(int id, int configId, String dirName, String attrName)
	{
		this.id = id;
		this.directoryConfigId = configId;
		this.directoryName = dirName;
		this.attrName = attrName;
	}

	public String getAttrName() {
		return attrName;
	}
	
	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	@Id @GeneratedValue(strategy = GenerationType.AUTO, generator = "attributemapping_id_gen")
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	// Marked @Nullable because a mapping can carry no config id; the no-arg constructor leaves it
	// null until setDirectoryConfigId is called.
	@JoinColumn(table = "\"UGS_LDAP_Directory_config\"", name = "directoryConfigId", referencedColumnName = "id", updatable = false)
	@Nullable
	public Integer getDirectoryConfigId(){
		return directoryConfigId;
		
	}

	public String getDirectoryName() {
		return directoryName;
	}

	public void setDirectoryConfigId(Integer configInternalId) {
		this.directoryConfigId = configInternalId;
	}

	public void setDirectoryName(String directoryName) {
		this.directoryName = directoryName;
	}
}
