package com.dorsalin.sb2.service.queue;

import com.dorsalin.sb2.entity.account.User;
import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.service.details.CoatingListItem;
import com.dorsalin.sb2.service.details.DetailListItem;
import com.dorsalin.sb2.service.details.DetailListView;
import com.dorsalin.sb2.service.process.ProcessListItem;
import com.dorsalin.sb2.support.FormValidationException;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.validation.Errors;

/**
 * Editing operations for queue containers. create and update report invalid input by throwing
 * FormValidationException, with the problems recorded in the given Errors. The details arguments
 * of the search and query methods are lists of detail ids, and the returned lists and pages hold
 * view items rather than entities.
 */
public interface ContainerEditService {

  /** Создать новый контейнер. */
  Container create(User user, ContainerForm form, Errors errors) throws FormValidationException;

  /** Обновить существующий контейнер. */
  Container update(int containerId, User user, ContainerForm form, Errors errors) throws FormValidationException;

  /** Получить шаблон полей действий для процесса. */
  List<ContainerForm.ActionForm> queryProcessActions(int processId);

  /** Получить форму редактирования для контейнера. */
  ContainerForm editForm(int containerId);

  /** Найти другие детали, с указанным покрытием. */
  Page<DetailListItem> searchOtherDetailsByCoating(String searchText, Integer coatingId, List<Integer> details, DetailListView view);

  /** Найти другие детали, с теми же покрытиями. */
  Page<DetailListItem> searchOtherDetailsByDetails(String searchText, List<Integer> details, DetailListView view);

  /** Получить все доступные покрытия для заданных деталей и процесса. */
  List<CoatingListItem> queryAvailableCoatings(int proc, List<Integer> details);

  /** Получить все доступные процессы для заданных деталей. */
  Page<ProcessListItem> queryAvailableProcesses(String search, List<Integer> details, PageRequest page);

}
