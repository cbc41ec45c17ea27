package com.vmware.vidm.accesscontrol.mapper;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

//Suppresses sonarqube warning about non-public constructors.
@SuppressWarnings("java:S1118")
@Component
@Primary
public class FilterGroupMapperImpl extends FilterGroupMapperDecorator {

}
